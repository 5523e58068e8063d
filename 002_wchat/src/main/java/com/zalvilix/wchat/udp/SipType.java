/*
 * Lists the SIP request methods that valueFromName matches case-insensitively, returning UNKNOWN
 * for any other name.
 */
package com.zalvilix.wchat.udp;

enum SipType {
	INVITE,
	ACK,
	CANCEL,
	OPTIONS,
	BYE,
	REFER,
	NOTIFY,
	MESSAGE,
	SUBSCRIBE,
	INFO,
	UNKNOWN;

	public static SipType valueFromName(String value) {
		for (SipType type : values()) {
			if (value.equalsIgnoreCase(type.name())) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
