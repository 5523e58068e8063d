package com.zalvilix.wchat.protocol;

/**
 * Sync keys: an empty key means nothing is left to sync.
 */
public class SyncKey {

	public static boolean isEmpty(String key) {
		return key == null || key.isEmpty();
	}
}
