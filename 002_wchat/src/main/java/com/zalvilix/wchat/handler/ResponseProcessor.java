/*
 * Routes each incoming WeimiPacket for one connection to a handler, to wChatStore.syncBlockingQ,
 * or to a WeimiNotice on NotifyCenter.clientNotifyChannel. The constructor registers the handlers
 * and gives them the shared ManagerCenter and WChatStore. process then checks status codes first
 * and afterwards dispatches on the packet's sort and callback id.
 */
package com.zalvilix.wchat.handler;

import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protocol.Weimi;
import com.zalvilix.wchat.protocol.WeimiSort;
import com.zalvilix.wchat.udp.SyncSipUDPClient;
import com.zalvilix.wchat.util.DebugConfig;
import com.zalvilix.wchat.util.ManagerCenter;
import com.zalvilix.wchat.util.WChatStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseProcessor {
	private final WChatStore wChatStore;

	protected final ManagerCenter managerCenter;

	/**
	 * Filled once by setupHandlers during construction and only read after that.
	 */
	private Map<String, ResponseHandler> handlers = new ConcurrentHashMap<String, ResponseHandler>();

	public ResponseProcessor(ManagerCenter managerCenter, WChatStore wChatStore) {
		this.managerCenter = managerCenter;
		this.wChatStore = wChatStore;
		// Must run after both fields are set, because setupHandlers copies them into every
		// BasicRespHandler.
		setupHandlers();
	}

	private void setupHandlers() {

		// Most keys match the callback ids that process passes straight through, so a wchat packet
		// with callbackId "15" reaches SendFileRespHandler directly; "5", "6", "11" and "19" are
		// looked up by status code or sort instead.
		handlers.put("1", new ActiveRespHandler());
		handlers.put("7", new SyncRespHandler());
		handlers.put("14", new GetItemUnreadRespHandler());
		handlers.put("15", new SendFileRespHandler());
		handlers.put("16", new GetFileRespHandler());
		handlers.put("17", new ItemOperationsRespHandler());
		handlers.put("19", new AppProxyRespHandler());

		handlers.put("5", new MAuthRespHandler());
		handlers.put("6", new AuthLapseHandler());

		handlers.put("11", new RecvNoticeHandler());

		// each handler works on this connection's state
		for (ResponseHandler h : handlers.values()) {
			// Handlers are built without arguments, so the connection's context is assigned into
			// their fields here; a handler outside BasicRespHandler receives none.
			if (h instanceof BasicRespHandler) {
				((BasicRespHandler) h).managerCenter = managerCenter;
				((BasicRespHandler) h).wChatStore = wChatStore;
			}
		}
	}

	private ResponseHandler getHandler(String command) {
		ResponseHandler handler = handlers.get(command);
		if (handler == null) {
			return handlers.get("Unknown");

		}
		return handler;
	}

	public void process(Weimi.WeimiPacket packet) {
		if (DebugConfig.DEBUG)
			System.out.println("Begin to deal Packet");
		if (DebugConfig.DEBUG)
			System.out.println(packet.toString());
		ResponseHandler handler = null;

		// Status codes are checked before the callback id, so auth replies are handled even when
		// callbackId is null; 902 and 903 also post a logging notice and stop.
		if (902 == packet.getCode() || 903 == packet.getCode()) {
			handler = getHandler("6");
			handler.handle(packet);
			WeimiNotice n = new WeimiNotice(NoticeType.logging, "AuthLapse!", "");
			NotifyCenter.clientNotifyChannel.add(n);
			return;

		} else if (901 == packet.getCode()) {
			handler = getHandler("5");
			handler.handle(packet);
			return;
		} else if (303 == packet.getCode() || 304 == packet.getCode()) {
			// 303 and 304 post a roominvalid notice with the packet text but do not return, so the
			// packet still goes through the sort dispatch below.
			WeimiNotice n = new WeimiNotice(NoticeType.roominvalid, packet.getText(), "");
			NotifyCenter.clientNotifyChannel.add(n);
		}

		String callbackId = packet.getCallbackId();
		// Every sort-based route below needs a callback id, so a packet without one is dropped
		// here.
		if (callbackId == null) {
			if (DebugConfig.DEBUG)
				System.out.println("callbackId == null");
			return;
		}

		switch (packet.getSort()) {

		case WeimiSort.heartbeat: {
			if ("1".equals(callbackId)) {
				// activate action
				handler = getHandler("1");
				handler.handle(packet);
			}
			// Any heartbeat may carry a token, not just the activation reply; text longer than
			// five characters replaces the stored token, and shorter text is ignored.
			String token = packet.getText();
			if (token != null && token.length() > 5)
				managerCenter.setToken(token);

			break;
		}
		case WeimiSort.handshake: {
			// Handshake replies are not handled here but queued on syncBlockingQ for its consumer.
			wChatStore.syncBlockingQ.add(packet);
			break;
		}

		case WeimiSort.wchat: {

			// An empty callback id goes to the handler registered under "14".
			if ("".equals(callbackId)) {
				handler = getHandler("14");
				handler.handle(packet);
			} else if ("8".equals(callbackId) || "9".equals(callbackId) || "10".equals(callbackId)
					|| "13".equals(callbackId)) {
				// These ids are queued rather than handled, like handshake replies.
				wChatStore.syncBlockingQ.add(packet);
			} else if ("7".equals(callbackId) || "14".equals(callbackId) || "15".equals(callbackId)
					|| "16".equals(callbackId) || "17".equals(callbackId)) {
				handler = getHandler(callbackId);
				handler.handle(packet);

			} else if ("18".equals(callbackId)) {
				if (DebugConfig.DEBUG) {
					System.out.println("Receive the NoticeMessage callbackId!");
				}
			} else {
				if (DebugConfig.DEBUG) {
					System.out.println("the callbackId belong wchat is unknown");
				}
			}
			break;
		}

		case WeimiSort.notice: {
			handler = getHandler("11");
			handler.handle(packet);
			break;
		}

		// Contact and appproxy packets share the handler registered under "19".
		case WeimiSort.contact: {
			handler = getHandler("19");
			handler.handle(packet);
			break;
		}

		case WeimiSort.appproxy: {
			handler = getHandler("19");
			handler.handle(packet);
			break;
		}
		case WeimiSort.sipchannel: {
			try {
				// A 200 reply's content is JSON, and when media is enabled its "content" string is
				// forwarded over the SIP UDP client; any other code surfaces the packet text as a
				// conferenceResources notice.
				if (packet.getCode() == 200) {
					if (managerCenter.MediaEnable) {
						String json = packet.getContent().toStringUtf8();
						if (json.length() != 0 && json != null) {
							JSONObject jo = new JSONObject(json);
							if (jo.has("content")) {
								SyncSipUDPClient.instance().send(jo.getString("content"));
							}
						}
					}
				} else {
					String notice = packet.getText();
					if (notice.length() != 0 && notice != null) {
						WeimiNotice n = new WeimiNotice(NoticeType.conferenceResources, notice, null);
						NotifyCenter.clientNotifyChannel.add(n);
					}
				}
			} catch (JSONException e) {
				// Malformed JSON only prints a stack trace, and the packet is otherwise dropped.
				e.printStackTrace();
			}
			break;
		}
		case WeimiSort.conference: {
			// Conference content reaches the client unparsed, as the raw UTF-8 string.
			String json = packet.getContent().toStringUtf8();
			if (json.length() != 0 && json != null) {
				WeimiNotice n = new WeimiNotice(NoticeType.conferenceResources, json, null);
				NotifyCenter.clientNotifyChannel.add(n);
			}
			break;
		}
		}
	}
}
