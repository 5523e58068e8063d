/*
 * Request methods tagged with integer codes, looked up by code through valueOf(int).
 */
package com.zalvilix.wchat;

public enum RequestType {
	/**
	 * POST 请求方式
	 */
	POST(0),
	/**
	 * GET 请求方式
	 */
	GET(1),
	MUTIPART(2);

	private final int value;

	RequestType(int v) {
		value = v;
	}

	public int get() {
		return value;
	}

	public static RequestType valueOf(int value) {
		for (RequestType enumItem : RequestType.values()) {
			if (value == enumItem.value) {
				return enumItem;
			}
		}
		// An unmatched code, such as 5, yields null.
		return null;
	}
}
