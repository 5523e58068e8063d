/*
 * Holds two string prefixes and a fully qualified class name as shared constants.
 */
package com.zalvilix.wchat.constant;

public class Constants {
	public static final String Android = "android-";
	public static final String MiPush = "mipush-";
	public static final String MiPushPackage = "com.xiaomi.mipush.sdk.MiPushClient";
}
