package com.zalvilix.wchat.util;

import java.util.Map;

/**
 * Asynchronous HTTP client used by ShortConnect. Results reach only the callback.
 */
public interface ApiHttpClient {

	RequestBuilder buildGet(String url);

	RequestBuilder buildPost(String url);

	interface RequestBuilder {

		/** Headers sent as given; null sends none. */
		RequestBuilder withHeader(Map<String, String> headers);

		/** Decoded values: String, or byte[] for a file part (POST only, sent as multipart). */
		RequestBuilder withParam(Map<String, Object> params);

		/** Connect and read timeout in ms; 0 or less uses the default. */
		RequestBuilder withTimeout(int timeoutMs);

		/** 2xx gives onResponse(body), anything else onError. The callback may be null. */
		void executeAsync(HttpCallback cb);

		/** Decodes the body as a history MetaSet and gives onResponseHistory(list), or onError. */
		void executeAsyncWithByteReturn(HttpCallback cb);
	}
}
