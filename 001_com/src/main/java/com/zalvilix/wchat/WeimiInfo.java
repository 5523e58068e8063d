/*
 * Process-wide settings held as static fields: a fixed reconnect flag, switches for test platform
 * and media, long and short connection ports, server hosts for normal, test and dev setups, SDK
 * version parts and analytics URLs. Fields other than reconnect are mutable statics, so a change
 * is seen by every later reader.
 */
package com.zalvilix.wchat;

public class WeimiInfo {

	public static final boolean reconnect = false;

	public static boolean testPlatform = false;

	public static boolean mediaEnabled = false;

	public static int serverPortLong = 9090;
	public static int serverPortShort = 80;

	public static String historyServerIp = "http://hmbox.chat.example";
	public static String serverIpShort = "http://api.chat.example";
	public static String serverIpLong = "gw.chat.example";
	public static String testServerIpLong = "test2.gw.lab.example";
	public static String testServerIpShort = "http://test2.api.lab.example";

	public static String sdkVersionMajor = "1";
	public static String sdkVersionMinor = "1";

	public static String countlyServerURL = "http://analysis.lab.example";
	public static String testCountlyServerURL = "http://test.analysis.lab.example";

	public static String devServerIpShort = "http://dev.api.lab.example";
	public static String devtServerIpLong = "dev.gw.lab.example";

}
