/*
 * Builds group IDs as prefix, '$', user, '$', number; user "u1" and 5 give "G$u1$5". It also
 * derives a group's member and history folder IDs by passing property names to
 * FolderID.onProperty.
 */
package com.zalvilix.wchat.util;

import com.zalvilix.wchat.protocol.FolderID;

public final class Group {

	public static final String ID_PREFIX = "G";
	public static final char ID_SPLIT = '$';

	public static final String PROP_MEMBERS = "GMembers";
	public static final String PROP_HISTORY = "GHistory";

	public static String generateId(String user, long connected) {
		return new StringBuilder().append(ID_PREFIX).append(ID_SPLIT)
				.append(user).append(ID_SPLIT).append(connected).toString();
	}

	public static String memberFolderId(String groupId) {
		return FolderID.onProperty(groupId, PROP_MEMBERS);
	}

	public static String historyFolderId(String groupId) {
		return FolderID.onProperty(groupId, PROP_HISTORY);
	}

}
