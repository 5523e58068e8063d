/*
 * Server environments tagged with integer codes; valueOf(int) scans every constant for a matching
 * code.
 */
package com.zalvilix.wchat;

public enum ServerType {

	/**
	 * 微米运营环境
	 */
	weimiPlatform(1),
	weimiActivity(2),
	/**
	 * 微米新测试环境
	 */
	weimiTestPlatform(3),	
	/**
	 * 微米研发环境
	 */
	weimiDevPlatform(4),
	/**
	 * 未知 
	 */
	unknown(99);
	
	private final int value;
	ServerType(int v){value=v;}
	public int get(){return value;}
	public static ServerType valueOf(int value) {
		for (ServerType enumItem : ServerType.values()) {
			if (value == enumItem.value) {
				return enumItem;
			}
		}
		// Unmatched codes fall back to unknown and never to null; code 7 gives unknown.
		return unknown;
	}
}
