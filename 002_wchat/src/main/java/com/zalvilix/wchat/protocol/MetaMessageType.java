/*
 * Maps message content kinds to one-byte codes in both directions. valueOf(byte) does a linear
 * search over values() and returns unknown when nothing matches; for example, 6 has no constant
 * and yields unknown.
 */
package com.zalvilix.wchat.protocol;

public enum MetaMessageType {
	text((byte) 1), textext((byte) 10), customtext((byte) 11), emotion((byte) 12), voice(
			(byte) 2), video((byte) 3), image((byte) 4), file((byte) 5), operation(
			(byte) 7), location((byte) 8), property((byte) 9), html((byte) 16), mixed(
			(byte) 17), audio((byte) 18), chatsip((byte) 19), conference((byte) 20), unknown(
			(byte) 0);

	private final byte code;

	private MetaMessageType(byte code) {
		this.code = code;
	}

	public byte toByte() {
		return this.code;
	}

	public static MetaMessageType valueOf(byte code) {
		for (MetaMessageType i : values()) {
			if (code == i.code)
				return i;
		}
		return unknown;
	}

}
