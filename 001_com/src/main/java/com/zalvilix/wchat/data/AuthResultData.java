package com.zalvilix.wchat.data;

/**
 * Result of a login: success, and the handshake's user info as JSON text.
 */
public class AuthResultData {

	public boolean success;
	public String userInfo;

	public AuthResultData() {
	}

	public AuthResultData(boolean success, String userInfo) {
		this.success = success;
		this.userInfo = userInfo;
	}
}
