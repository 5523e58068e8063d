/*
 * Calls CheckUtil's argument checks directly. Empty or null strings, an empty target uid and an
 * empty byte array fail with 603, and a false auth flag fails with 605. Lengths returned by the
 * checks count against a 50*1024-byte input limit, enforced with 611.
 */
package com.zalvilix.wchat.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalvilix.wchat.message.ConvType;
import com.zalvilix.wchat.message.WChatException;

import org.junit.jupiter.api.Test;

class CheckUtilTest {

	@Test
	void missingArgumentsAreRefusedWithTheirCodes() throws WChatException {
		assertEquals(603, assertThrows(WChatException.class, () -> CheckUtil.StringCheck("", "text")).getStatusCode());
		assertEquals(603, assertThrows(WChatException.class, () -> CheckUtil.StringCheck(null, "text")).getStatusCode());
		assertEquals(603, assertThrows(WChatException.class, () -> CheckUtil.TouidCheck("", "alice", ConvType.single)).getStatusCode());
		assertEquals(603, assertThrows(WChatException.class, () -> CheckUtil.ByteArrayCheck(new byte[0], "audioData")).getStatusCode());
		assertEquals(605, assertThrows(WChatException.class, () -> CheckUtil.AuthCheck(false)).getStatusCode());
		// A true flag passes without throwing.
		CheckUtil.AuthCheck(true);
	}

	@Test
	void lengthsAddUpToTheMetaLimit() throws WChatException {
		// The three returned lengths add up to 12, so the payload may be 51200 - 12 = 51188 bytes,
		// and one byte more fails with 611.
		int total = CheckUtil.StringCheck("50001", "msgId") + CheckUtil.TouidCheck("bob", "alice", ConvType.single)
				+ CheckUtil.IntCheck(Integer.MAX_VALUE, "filelengthByte");
		assertEquals(12, total);
		CheckUtil.InputLengthCheck(total, new byte[50 * 1024 - total]);
		WChatException e = assertThrows(WChatException.class,
				() -> CheckUtil.InputLengthCheck(total, new byte[50 * 1024 - total + 1]));
		assertEquals(611, e.getStatusCode());
	}

	@Test
	void timeoutDefaultsScaleWithTheRequestCount() {
		// A positive timeout is kept as given; zero falls back to DEFAULT_TIMEOUT times the
		// request count, here 3.
		assertEquals(5, CheckUtil.TimeoutCheck(5, 3));
		assertEquals(CheckUtil.DEFAULT_TIMEOUT * 3, CheckUtil.TimeoutCheck(0, 3));
	}
}
