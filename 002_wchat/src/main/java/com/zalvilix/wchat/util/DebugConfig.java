/*
 * Global switch; when DEBUG is true, code prints diagnostics to stdout.
 */
package com.zalvilix.wchat.util;

public class DebugConfig {
	public static boolean DEBUG = true;// DEBUG开关，是否在LogCat输出日志信息
}
