/*
 * Builds folder ids by joining parts with "-". For example, onGroup("u1", "42") gives
 * "u1-grou-42", and split("-") reads it back as owner, tag and peer.
 */
package com.zalvilix.wchat.protocol;

/**
 * Folder ids are "owner-tag-peer"; the parts are read back with split("-").
 */
public class FolderID {

	public static String CONV_TAG = "conv";
	public static String GROU_TAG = "grou";
	public static String PUB_TAG = "pub";
	public static String SUB_TAG = "sub";
	public static String ROOM_TAG = "room";
	public static String PROP_TAG = "prop";
	public static String SIP_TAG = "sip";

	public static String onRoot(String uid) {
		return uid + "-root";
	}

	public static String onConversation(String uid, String peer) {
		return uid + "-" + CONV_TAG + "-" + peer;
	}

	/**
	 * The parts only line up on split when uid and gid contain no "-".
	 */
	public static String onGroup(String uid, String gid) {
		return uid + "-" + GROU_TAG + "-" + gid;
	}

	public static String onRoom(String uid, String roomId) {
		return uid + "-" + ROOM_TAG + "-" + roomId;
	}

	public static String onProperty(String groupId, String prop) {
		return groupId + "-" + PROP_TAG + "-" + prop;
	}
}
