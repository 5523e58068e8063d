/*
 * HTTP result callback: a raw response string, parsed history messages, or an error.
 */
package com.zalvilix.wchat.util;

import com.zalvilix.wchat.message.HistoryMessage;

import java.util.List;

public interface HttpCallback {

	void onResponse(String response);

	void onResponseHistory(List<HistoryMessage> historyMessages);

	void onError(Exception e);
}
