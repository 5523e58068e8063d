/*
 * Builds and parses file IDs of the form sender, FILE_SPLIT, receiver, FILE_SPLIT, suffix. isOwner
 * and isReceiver answer ownership questions by reading those fields back out of the ID string.
 */
package com.zalvilix.wchat.protocol;

/**
 * FileID format: sender-receiver-suffix
 *
 */
public final class FileID {

	public static char FILE_SPLIT = '-';

	public static String generateId(WChatMessage.Meta meta, String suffix) {
		return generateId(meta.getFrom(), meta.getTo(), suffix);
	}

	public static String generateId(String sender, String receiver,
			String suffix) {
		return new StringBuilder().append(sender).append(FILE_SPLIT)
				.append(receiver).append(FILE_SPLIT).append(suffix)
				.toString();
	}

	/**
	 * The separator is part of the prefix, so owner "ab" does not match an ID starting "abc-".
	 */
	public static boolean isOwner(String owner, String id) {
		return id.startsWith(new StringBuilder().append(owner)
				.append(FILE_SPLIT).toString());
	}

	public static boolean isReceiver(String receiver, String id) {
		String name = getReceiver(id);
		if (name == null)
			return false;
		return name.equals(receiver);
	}

	public static String getReceiver(String id) {
		int p1 = id.indexOf(FILE_SPLIT);
		if (p1 < 0)
			return null;
		// For "a-b-x", p1 is 1 and p2 is 3, so this returns "b"; an ID with fewer than two
		// separators gives null.
		int p2 = id.indexOf(FILE_SPLIT, p1 + 1);
		if (p2 < 0)
			return null;
		return id.substring(p1 + 1, p2);
	}

}
