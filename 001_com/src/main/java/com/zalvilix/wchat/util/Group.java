/*
 * Builds group ids and the folder ids that hold a group's member list and history.
 */
package com.zalvilix.wchat.util;

import com.zalvilix.wchat.protocol.FolderID;

public final class Group {

	/** Id前缀 格式：{@value #ID_PREFIX}{@value #ID_SPLIT}(creater){@value #ID_SPLIT}(time) */
	public static final String ID_PREFIX = "G";

	public static final char ID_SPLIT = '$';

	/**
	 * For creater "u1" and time 1700 this yields "G$u1$1700".
	 */
	public static String generateId(String creater, long time) {
		return ID_PREFIX + ID_SPLIT + creater + ID_SPLIT + time;
	}

	public static final String PROP_MEMBERS = "GMembers";
	public static final String PROP_HISTORY = "GHistory";

	/**
	 * Folder ids derive from the group id plus a fixed property name through FolderID.onProperty.
	 */
	public static String memberFolderId(String groupId) {
		return FolderID.onProperty(groupId, PROP_MEMBERS);
	}

	public static String historyFolderId(String groupId) {
		return FolderID.onProperty(groupId, PROP_HISTORY);
	}
}
