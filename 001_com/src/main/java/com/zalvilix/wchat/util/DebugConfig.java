/*
 * Global switches; DEBUG gates the console traces in this code.
 */
package com.zalvilix.wchat.util;

/** 测试使用 */
public class DebugConfig {

	public static boolean DEBUG = true;
	public static boolean INFO = true;
}
