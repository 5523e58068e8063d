/*
 * Serializable device record of type, id and client version, with fixed defaults for type and id.
 */
package com.zalvilix.wchat.util;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
	private static final long serialVersionUID = -9103747417880642681L;
	public String deviceType = "android";
	public String udid = "123456";
	public byte clientVersionMajor;
	public byte clientVersionMinor;
}
