/*
 * Plain public-field holder pairing a GroupOperationType with three string ids.
 */
package com.zalvilix.wchat.message;

import com.zalvilix.wchat.protocol.GroupOperationType;

public class GroupMessage{
	
	public String gid;
	
	public String uid;
	
	public GroupOperationType type;
	
	public String fromuid;
}
