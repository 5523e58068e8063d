/*
 * Maps group membership operations to one-byte codes; valueOf(byte) scans every constant and
 * returns unknown (code 0) for any byte without a match.
 */
package com.zalvilix.wchat.protocol;

public enum GroupOperationType {
	addMember((byte) 1), removeMember((byte) 2), quitGroup((byte) 3), unknown(
			(byte) 0);

	private final byte code;

	private GroupOperationType(byte code) {
		this.code = code;
	}

	public byte toByte() {
		return this.code;
	}

	public static GroupOperationType valueOf(byte code) {
		for (GroupOperationType i : values()) {
			if (code == i.code)
				return i;
		}
		return unknown;
	}

}
