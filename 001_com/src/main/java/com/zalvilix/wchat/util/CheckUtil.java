package com.zalvilix.wchat.util;

import com.zalvilix.wchat.message.ConvType;
import com.zalvilix.wchat.message.WChatException;

/**
 * Argument checks of the API calls. The length checks return the byte count they add to a meta,
 * summed by the callers and checked against the meta limit.
 */
public class CheckUtil {

	/** ManagerCenter's metaMaxLength: the largest meta, in bytes. */
	static final int META_MAX_LENGTH = 50 * 1024;

	/** Default timeout in seconds, per request of a call. */
	static final int DEFAULT_TIMEOUT = 30;

	public static void AuthCheck(boolean authed) throws WChatException {
		if (!authed) {
			throw new WChatException("not logged in", 605);
		}
	}

	public static int StringCheck(String value, String name) throws WChatException {
		if (value == null || value.length() == 0) {
			throw new WChatException(name + " is empty", 603);
		}
		return value.length();
	}

	public static int TouidCheck(String touid, String ownUid, ConvType type) throws WChatException {
		if (touid == null || touid.length() == 0) {
			throw new WChatException("touid is empty", 603);
		}
		return touid.length();
	}

	public static int ByteArrayCheck(byte[] data, String name) throws WChatException {
		if (data == null || data.length == 0) {
			throw new WChatException(name + " is empty", 603);
		}
		return data.length;
	}

	/** A number counts as 4 bytes of a meta, whatever its value. */
	public static int IntCheck(int value, String name) throws WChatException {
		if (value < 0) {
			throw new WChatException(name + " is negative", 607);
		}
		return 4;
	}

	public static void ObjectCheck(Object o, String name) throws WChatException {
		if (o == null) {
			throw new WChatException(name + " is null", 603);
		}
	}

	public static void InputLengthCheck(int total, byte[] padding) throws WChatException {
		if (total + (padding == null ? 0 : padding.length) > META_MAX_LENGTH) {
			throw new WChatException("input is longer than " + META_MAX_LENGTH + " bytes", 611);
		}
	}

	/** Seconds to wait: the given timeout, or the default for each of count requests. */
	public static int TimeoutCheck(int timeout, int count) {
		if (timeout > 0) {
			return timeout;
		}
		return DEFAULT_TIMEOUT * Math.max(count, 1);
	}
}
