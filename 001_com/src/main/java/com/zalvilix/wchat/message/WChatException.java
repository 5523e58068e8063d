package com.zalvilix.wchat.message;

/**
 * Error of an SDK call; the status code tells what failed (601 timeout, 603 missing parameter,
 * 609 non-200 reply, ...).
 */
public class WChatException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public WChatException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public WChatException(String message, Throwable cause, int statusCode) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
