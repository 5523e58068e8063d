/*
 * Sends HTTP requests for the SDK through one shared httpclient 4.5 client, on a pool of four
 * daemon threads. A Builder gathers the URL, method, headers, params and timeout. execute hands
 * the request to the pool, and fetch performs it. GET params go into the query string; POST params
 * become a urlencoded form, or a multipart body when any value is a byte[]. The body reaches the
 * callback as UTF-8 text, or through toHistory as decoded history messages. Any failure goes to
 * onError.
 */
package com.zalvilix.wchat.util;

import com.zalvilix.wchat.handler.SyncDecoder;
import com.zalvilix.wchat.message.ConvType;
import com.zalvilix.wchat.message.HistoryMessage;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.protocol.MetaMessageType;
import com.zalvilix.wchat.protocol.WChatMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * ApiHttpClient on httpclient 4.5 (which also decodes gzip responses). Requests run on a small
 * shared pool of daemon threads; nothing is opened before the first request.
 */
public class ApacheHttpClient implements ApiHttpClient {

	/**
	 * The connection limits below use the same number, so each pool thread can hold its own
	 * connection without waiting on another.
	 */
	private static final int THREADS = 4;
	private static final int DEFAULT_TIMEOUT = 30000;

	/**
	 * Daemon threads do not keep the JVM running after the application's own threads end.
	 */
	private static final ExecutorService POOL = Executors.newFixedThreadPool(THREADS, r -> {
		Thread t = new Thread(r, "wchat-http");
		t.setDaemon(true);
		return t;
	});
	/**
	 * One client and its connection pool are shared by every instance and request.
	 */
	private static final CloseableHttpClient CLIENT = HttpClients.custom()
			.setMaxConnPerRoute(THREADS).setMaxConnTotal(THREADS).build();

	public ApacheHttpClient() {
	}

	@Override
	public RequestBuilder buildGet(String url) {
		return new Builder(url, false);
	}

	@Override
	public RequestBuilder buildPost(String url) {
		return new Builder(url, true);
	}

	private static class Builder implements RequestBuilder {
		private final String url;
		private final boolean post;
		/**
		 * The maps are kept by reference and only read when the request runs on the pool, so
		 * changes made before then reach the request.
		 */
		private Map<String, String> headers;
		private Map<String, Object> params;
		/**
		 * 0, the value when withTimeout is never called, selects DEFAULT_TIMEOUT in fetch.
		 */
		private int timeout;

		Builder(String url, boolean post) {
			this.url = url;
			this.post = post;
		}

		@Override
		public RequestBuilder withHeader(Map<String, String> headers) {
			this.headers = headers;
			return this;
		}

		@Override
		public RequestBuilder withParam(Map<String, Object> params) {
			this.params = params;
			return this;
		}

		@Override
		public RequestBuilder withTimeout(int timeoutMs) {
			this.timeout = timeoutMs;
			return this;
		}

		@Override
		public void executeAsync(HttpCallback cb) {
			execute(cb, false);
		}

		@Override
		public void executeAsyncWithByteReturn(HttpCallback cb) {
			execute(cb, true);
		}

		/** Callback exceptions are not passed to onError. */
		private void execute(HttpCallback cb, boolean history) {
			// The caller returns at once; the callback runs later on a pool thread.
			POOL.execute(() -> {
				String text = null;
				List<HistoryMessage> list = null;
				try {
					byte[] body = fetch();
					if (history)
						list = toHistory(body);
					else
						text = new String(body, StandardCharsets.UTF_8);
				} catch (Exception e) {
					if (cb != null)
						cb.onError(e);
					return;
				}
				// A null callback still performs the request; only its result is discarded.
				if (cb == null)
					return;
				if (history)
					cb.onResponseHistory(list);
				else
					cb.onResponse(text);
			});
		}

		/** Returns the body of a 2xx reply; any other status throws with the status and body. */
		private byte[] fetch() throws IOException {
			HttpRequestBase request = post ? post() : new HttpGet(queryUrl());
			// For example, withTimeout(5000) applies 5000 ms, and 0 or a negative value applies
			// 30000 ms.
			int ms = timeout > 0 ? timeout : DEFAULT_TIMEOUT;
			// The same limit covers connecting, each socket read, and waiting for a free pooled
			// connection.
			request.setConfig(RequestConfig.custom().setConnectTimeout(ms).setSocketTimeout(ms)
					.setConnectionRequestTimeout(ms).build());
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet())
					request.addHeader(h.getKey(), h.getValue());
			}
			// Closing the response returns its connection to the shared pool.
			try (CloseableHttpResponse response = CLIENT.execute(request)) {
				int status = response.getStatusLine().getStatusCode();
				// A reply without an entity counts as an empty body: empty text, or an empty
				// MetaSet and so an empty history list.
				byte[] body = response.getEntity() == null ? new byte[0]
						: EntityUtils.toByteArray(response.getEntity());
				if (status < 200 || status >= 300)
					throw new HttpResponseException(status, new String(body, StandardCharsets.UTF_8));
				return body;
			}
		}

		private String queryUrl() {
			if (params == null || params.isEmpty())
				return url;
			// An existing query is extended with "&". For example, "/group/show?a=1" with b=2
			// becomes "/group/show?a=1&b=2".
			return url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(pairs(), StandardCharsets.UTF_8);
		}

		/** String values only; a byte[] value makes a POST multipart and is never put in a query. */
		private List<NameValuePair> pairs() {
			List<NameValuePair> list = new ArrayList<>();
			for (Map.Entry<String, Object> p : params.entrySet()) {
				if (!(p.getValue() instanceof byte[]))
					list.add(new BasicNameValuePair(p.getKey(), String.valueOf(p.getValue())));
			}
			return list;
		}

		/** A urlencoded form, or multipart/form-data when any value is a byte[]. */
		private HttpPost post() {
			HttpPost request = new HttpPost(url);
			if (params == null || params.isEmpty())
				return request;
			// One byte[] value anywhere switches the whole body to multipart.
			if (params.values().stream().noneMatch(v -> v instanceof byte[])) {
				request.setEntity(new UrlEncodedFormEntity(pairs(), StandardCharsets.UTF_8));
				return request;
			}
			List<Part> parts = new ArrayList<>();
			for (Map.Entry<String, Object> p : params.entrySet()) {
				if (p.getValue() instanceof byte[])
					parts.add(new FilePart(p.getKey(), new ByteArrayPartSource(p.getKey(), (byte[]) p.getValue())));
				else
					parts.add(new StringPart(p.getKey(), String.valueOf(p.getValue()), "UTF-8"));
			}
			ApacheMultipartEntity multipart = new ApacheMultipartEntity(parts.toArray(new Part[0]), new HttpMethodParams());
			// The commons-httpclient multipart body is wrapped as an httpclient 4 entity that is
			// written only through writeTo.
			AbstractHttpEntity entity = new AbstractHttpEntity() {
				@Override
				public boolean isRepeatable() {
					// Each writeTo writes the body again from the parts, so the entity can be sent
					// more than once.
					return true;
				}

				@Override
				public long getContentLength() {
					return multipart.getContentLength();
				}

				@Override
				public InputStream getContent() {
					// The body exists only as output written by writeTo, never as a readable
					// stream.
					throw new UnsupportedOperationException();
				}

				@Override
				public void writeTo(OutputStream out) throws IOException {
					multipart.writeRequest(out);
				}

				@Override
				public boolean isStreaming() {
					return false;
				}
			};
			// The content type comes from the multipart body itself rather than being set by hand.
			entity.setContentType(multipart.getContentType());
			request.setEntity(entity);
			return request;
		}

		/**
		 * Decodes a MetaSet into history messages in the server's order (newest first). The conv
		 * type comes from the request's "type" param. Types without a message class give
		 * NoticeType.unknown holding the raw Meta.
		 */
		private List<HistoryMessage> toHistory(byte[] body) throws IOException {
			ConvType conv = ConvType.unknown;
			for (ConvType c : ConvType.values()) {
				// The "type" param must equal a ConvType constant's name exactly; otherwise conv
				// stays unknown.
				if (params != null && c.name().equals(params.get("type")))
					conv = c;
			}
			List<HistoryMessage> list = new ArrayList<>();
			for (WChatMessage.Meta meta : WChatMessage.MetaSet.parseFrom(body).getMetaList()) {
				// The message type is the first byte of the meta's type field; an empty field
				// counts as unknown.
				MetaMessageType type = meta.getType().isEmpty() ? MetaMessageType.unknown
						: MetaMessageType.valueOf(meta.getType().byteAt(0));
				switch (type) {
				case text:
				case customtext:
				case textext:
					list.add(new HistoryMessage(NoticeType.textmessage, SyncDecoder.getTextMsg(meta, conv)));
					break;
				case mixed:
					list.add(new HistoryMessage(NoticeType.mixedtextmessage, SyncDecoder.getMixedTextMsg(meta)));
					break;
				case voice:
					list.add(new HistoryMessage(NoticeType.audiomessage, SyncDecoder.getAudioMsg(meta, conv)));
					break;
				case video:
				case image:
				case file:
				case audio:
					list.add(new HistoryMessage(NoticeType.filemessage, SyncDecoder.getFileMsg(meta, conv)));
					break;
				default:
					list.add(new HistoryMessage(NoticeType.unknown, meta));
				}
			}
			return list;
		}
	}
}
