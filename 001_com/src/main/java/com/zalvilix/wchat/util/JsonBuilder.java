package com.zalvilix.wchat.util;

import org.json.JSONObject;

/**
 * Builds a flat JSON object; flip() finishes it and its toString() is the escaped JSON text.
 */
public class JsonBuilder {

	private final JSONObject json = new JSONObject();

	public JsonBuilder append(String key, String value) {
		json.put(key, value);
		return this;
	}

	public JsonBuilder append(String key, int value) {
		json.put(key, value);
		return this;
	}

	public JSONObject flip() {
		return json;
	}
}
