/*
 * Manages the long-lived chat connection and the requests sent over it, with state kept in the
 * static managerCenter and wChatStore that every method reads. initSDK stores the context, device
 * and platform info, registers a connectivity receiver and starts the UDP media server. OauthUser
 * fetches tokens over HTTP, then authWChat runs the handshake through syncQueue, which puts a
 * request on wChatStore.messageQ and waits on syncBlockingQ for the reply with the matching
 * callback id. The authed flag is set only at the end of a successful handshake, and netManager
 * and sendTextUniform check it first. logout clears that flag first and then tears everything
 * down.
 */
package com.zalvilix.wchat;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.zalvilix.wchat.countly.Countly;
import com.zalvilix.wchat.countly.OpenUDIDManager;
import com.zalvilix.wchat.data.AuthResultData;
import com.zalvilix.wchat.message.ConvType;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protobuf.ByteString;
import com.zalvilix.wchat.protobuf.InvalidProtocolBufferException;
import com.zalvilix.wchat.protocol.FolderID;
import com.zalvilix.wchat.protocol.MetaMessageType;
import com.zalvilix.wchat.protocol.SyncKey;
import com.zalvilix.wchat.protocol.WChatMessage;
import com.zalvilix.wchat.protocol.Weimi;
import com.zalvilix.wchat.protocol.WeimiSort;
import com.zalvilix.wchat.udp.SendSipUDPServer;
import com.zalvilix.wchat.udp.SyncSipUDPClient;
import com.zalvilix.wchat.util.CheckUtil;
import com.zalvilix.wchat.util.DebugConfig;
import com.zalvilix.wchat.util.DeviceInfo;
import com.zalvilix.wchat.util.HeartBeat;
import com.zalvilix.wchat.util.ManagerCenter;
import com.zalvilix.wchat.util.MessageEntity;
import com.zalvilix.wchat.util.NetworkReceiver;
import com.zalvilix.wchat.util.WChatStore;
import com.zalvilix.wchat.util.WChatUtil;
import com.zalvilix.wchat.util.WeimiUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 基础逻辑，此类基本只管理长连接
 *
 */
public class BasicImpl {
	/**
	 * 短链接
	 */
	protected ShortConnect shortConnect = new ShortConnect();
	/**
	 * Registered in initSDK for connectivity-change broadcasts with priority 1000, and
	 * unregistered in logout.
	 */
	private NetworkReceiver receiver = new NetworkReceiver();
	/**
	 * Static, so every BasicImpl instance shares one store; logout empties it through
	 * clearWChatStore.
	 */
	protected static WChatStore wChatStore;
	protected static ManagerCenter managerCenter;
	/**
	 * Holds the application context saved by initSDK; logout needs it to unregister the receiver
	 * and skips that step while it is null.
	 */
	private static Context context;

	/**
	 * Acts only after authentication. A connected event with a changed network type restarts the
	 * connection and sends a heartbeat. A connected event while disconnected starts the
	 * connection. A lost network stops it. Example: connected on type 1, then an event arrives as
	 * connected on type 2: stop, start, heartbeat, and the stored type becomes 2.
	 */
	public void netManager(boolean newConnected, int netType) {
		if (!managerCenter.isAuthed()) {
			// 未认证直接返回
			return;
		}
		// Used only in the debug trace below.
		boolean nowState = managerCenter.isConnected();
		if (DebugConfig.DEBUG) {
			System.out.println("old:" + nowState + "," + managerCenter.getNetType() + ",new:" + newConnected + ":"
					+ netType);
		}
		if (newConnected) {
			if (managerCenter.isConnected()) {
				// 连接状态下，网络类型发生变化，则重新连接
				if (managerCenter.getNetType() != netType) {
					if (DebugConfig.DEBUG)
						System.out.println("contected same,netstat unsame! restart");
					managerCenter.stopConnection();
					managerCenter.startConnection(false);
					// sendHeartbeat calls startConnection again and queues nothing if that fails,
					// so a failed restart sends no heartbeat.
					sendHeartbeat();
				}
			} else {
				if (DebugConfig.DEBUG)
					System.out.println("old is discontected,new is contected,so start!");
				managerCenter.startConnection(false);
				sendHeartbeat();
			}
			managerCenter.setNetType(netType);
		} else {
			if (DebugConfig.DEBUG)
				System.out.println("old is contected,new is discontected,so stop!");
			managerCenter.stopConnection();
			managerCenter.setNetType(100);// 链接断开
		}
	}

	/**
	 * 单服务器初始化
	 *
	 * @param clientVersion
	 * @param lang
	 * @param clientId
	 * @param platform
	 * 
	 */
	public void initSDK(Context context, DeviceInfo deviceInfo, String clientVersion, ServerType platform, String lang,
			String channel, String clientId) throws WChatException {
		// Swaps the parameter for the application context, so the static reference and the
		// receiver registration are tied to the application rather than to the caller's component.
		context = context.getApplicationContext();
		// 功能开关
		managerCenter.MediaEnable = true;
		// Both flags are forced on here, so the Countly init and the UDP media server start below
		// always run on this path.
		managerCenter.CountlyEnable = true;

		OpenUDIDManager.init(context);
		if (managerCenter.CountlyEnable)
			Countly.sharedInstance().init(context);

		managerCenter.setContext(context);
		BasicImpl.context = context;
		// Registration errors are swallowed so initialisation continues; logout's unregister is
		// guarded the same way.
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			filter.setPriority(1000);
			context.registerReceiver(receiver, filter);
		} catch (Exception e) {
		}

		managerCenter.setDeviceInfo(deviceInfo);
		managerCenter.setPlatformInfo(clientVersion, platform, lang, channel, clientId);
		// 通知下BaseUrl变更
		shortConnect.resetBaseUrl();

		if (managerCenter.MediaEnable) {
			// 初始化媒体udp
			ExecutorService exec = Executors.newCachedThreadPool();
			SendSipUDPServer server = SendSipUDPServer.instance();
			// Each call creates a new cached pool and runs the SendSipUDPServer singleton on one
			// of its threads.
			exec.execute(server);
		}
	}

	/**
	 * Replaces only the device info; it registers no receiver, stores no context and starts no UDP
	 * server.
	 */
	public void initSDK(DeviceInfo deviceInfo) throws WChatException {
		managerCenter.setDeviceInfo(deviceInfo);
	}

	/**
	 * Reports client version 7.7 and the device model from Build.MODEL; the other DeviceInfo
	 * fields keep their defaults.
	 */
	protected DeviceInfo prepareForDeviceInfo() {

		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.clientVersionMajor = 7;
		deviceInfo.clientVersionMinor = 7;
		deviceInfo.deviceType = Build.MODEL;
		return deviceInfo;
	}


	/**
	 * 提供第三方授权的认证方式，此处UDID等于WOAuth的
	 * @param udid
	 * @param clientID
	 * @param secret
	 * @throws WChatException 
	 */
	protected AuthResultData OauthUser(String udid, String clientID, String secret, boolean isBackground, int custTimeout)
			throws WChatException {
		// 先设置
		managerCenter.isBackground = isBackground;
		// 如果已经验证了直接返回
		if (managerCenter.isAuthed()) {
			// isBackground has already been updated at this point, but no token fetch or handshake
			// happens when the user is already authenticated.
			return new AuthResultData(true, null);
		}

		// 校验设置了必要信息，如果没设置就异常
		managerCenter.checkDeviceInfo();
		// 校验udid
		CheckUtil.StringCheck(udid, "udid");
		// 校验超时时间
		int newCustTimeout = CheckUtil.TimeoutCheck(custTimeout, 2);

		// The token request must finish, or throw code 602, before the handshake starts. A
		// successful handshake later overwrites the "WOAuth" auth type with "MAuth".
		getToken(udid, clientID, secret);
		managerCenter.setAuthType("WOAuth");
		managerCenter.setOauth(true);
		return authWChat("WOAuthShake", newCustTimeout);
		
	}

	private void getToken(String udid, String clientID, String secret) throws WChatException {
		// Posts a UTF-8 form to the base URL plus /app/token, using grant_type udid and the client
		// credentials.
		HttpPost httpPost = new HttpPost(managerCenter.getUrl() + "/app/token");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("redirect_url", "urn:ietf:wg:oauth:2.0:oob"));
		params.add(new BasicNameValuePair("grant_type", "udid"));
		params.add(new BasicNameValuePair("udid", udid));
		params.add(new BasicNameValuePair("client_id", clientID));
		params.add(new BasicNameValuePair("client_secret", secret));

		try {
			// If UTF-8 is reported unsupported, the trace is printed and the request goes out
			// without a body.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// Three 5000 ms limits cover waiting for a pooled connection, connecting and reading, so a
		// stalled server fails within seconds rather than hanging.
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnManager = 5000;
		ConnManagerParams.setTimeout(httpParameters, timeoutConnManager);
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpResponse httpResponse = null;
		DefaultHttpClient defaultHttpClient=new DefaultHttpClient(httpParameters);
		try {
			httpResponse = defaultHttpClient.execute(httpPost);
			// A non-200 status, a missing result object, or a result lacking either token leaves
			// the stored tokens unchanged and raises no error. Both tokens are stored only
			// together.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity(), "utf-8").trim();
				JSONObject responseObject = new JSONObject(result);
				if (responseObject.has("result")) {
					JSONObject resultObject = responseObject.getJSONObject("result");
					if (resultObject.has("refresh_token") && resultObject.has("access_token")) {
						managerCenter.setOtoken(resultObject.getString("access_token"));
						managerCenter.setRefreshToken(resultObject.getString("refresh_token"));
					}
				}
			}

		} catch (Exception e) {
			// Every failure here, including network, timeout and JSON errors, is rethrown as code
			// 602 with the original message.
			throw new WChatException(e.getMessage(), 602);
		} finally {
			// Runs on both success and failure, so the client's connections are released each
			// time.
			defaultHttpClient.getConnectionManager().shutdown();
		}

	}

	/**
	 * 通用文本消息
	 *
	 * 
	 * 
	 * @param msgId
	 * @param touid
	 * @param message
	 * @param convType
	 * @param padding
	 * @param timeout
	 * @return
	 * @throws WChatException
	 */
	protected boolean sendTextUniform(String msgId, String touid, String message, ConvType convType, byte[] padding,
			int timeout, MetaMessageType msgType) throws WChatException {
		if (DebugConfig.DEBUG)
			System.out.println("say to " + touid + ":" + message);

		// The auth check runs first. The three check results are summed into metaLength, which
		// InputLengthCheck then validates together with the padding.
		CheckUtil.AuthCheck(managerCenter.isAuthed());
		int metaLength = CheckUtil.StringCheck(msgId, "msgId") + CheckUtil.StringCheck(message, "text")
				+ CheckUtil.TouidCheck(touid, managerCenter.getUid(), convType);
		CheckUtil.InputLengthCheck(metaLength, padding);

		// 群聊时将uid转换为gid
		if (ConvType.group == convType) {
			// Example: a group target "abc" becomes "G$abc$1", so the folder id and the meta both
			// use the group form.
			touid = GroupIdConv.uidTogid(touid);
		}

		// 创建会话
		String folderId = createConversation(touid, convType);

		// The meta id comes from wChatStore.getIncrementID(msgId). true is returned once the meta
		// is queued, not when the server acknowledges it.
		WChatMessage.Meta meta = WChatUtil.generatedTextMeta(wChatStore.getIncrementID(msgId), touid, message, padding, msgType);
		sendMeta(folderId, meta, timeout);
		return true;
	}

	/**
	 * Blocking request/response: ensures the connection, clears old replies, queues the entity,
	 * then polls until a reply carries this callbackId.
	 */
	protected Weimi.WeimiPacket syncQueue(MessageEntity messageEntity, String callbackId, int custTimeout)
			throws WChatException {
		// When the connection cannot be started, a logging notice is posted and code 610 is thrown
		// before anything is queued.
		if (!managerCenter.startConnection(false)) {

			// 集中发送的消息
			WeimiNotice notice1 = new WeimiNotice(NoticeType.logging, "网络中断 " + "syncQueue", "");
			NotifyCenter.clientNotifyChannel.add(notice1);

			throw new WChatException("网络启动失败", 610);
		}

		if (DebugConfig.DEBUG)
			System.out.println("send Auth request!");

		// 集中发送的消息
		WeimiNotice notice1 = new WeimiNotice(NoticeType.logging, "send Auth request!", "");
		NotifyCenter.clientNotifyChannel.add(notice1);

		try {
			// Clearing before the put discards replies left over from earlier requests, so they
			// cannot be mistaken for this one.
			wChatStore.syncBlockingQ.clear();
			wChatStore.messageQ.put(messageEntity);
		} catch (InterruptedException e) {
			throw new WChatException(callbackId + "请求被中断", e, 608);
		}

		while (true) {

			try {
				// Each poll waits up to custTimeout seconds and the wait restarts after every
				// non-matching reply. With custTimeout 2, a foreign reply after 1 s followed by
				// silence times out after about 3 s in total.
				Weimi.WeimiPacket responseMessage = wChatStore.syncBlockingQ.poll(custTimeout, TimeUnit.SECONDS);
				// Clearing after each poll drops any other replies that queued up meanwhile.
				wChatStore.syncBlockingQ.clear();
				if (responseMessage == null) {
					throw new WChatException(callbackId + "请求超时", 601);
				} else {
					// A reply with a code other than 200 throws 609 even when its callbackId
					// belongs to a different request.
					if (responseMessage.getCode() != 200) {
						throw new WChatException(callbackId + "请求失败", 609);
					}
				}
				String currentTag = responseMessage.getCallbackId();
				if (callbackId.equals(currentTag)) {
					return responseMessage;
				}
			} catch (InterruptedException e) {
				throw new WChatException(callbackId + "回复被中断", e, 608);
			}
		}
	}

	/**
	 * Pages through the user's root folder by sync key and collects single and group conversation
	 * ids. It then posts one conversation notice with "true", or "false" if any page failed.
	 */
	@Deprecated
	protected void folderSync() {
		String folderId = FolderID.onRoot(managerCenter.getUid());

		HashMap<String, ConvType> convIdList = new HashMap<String, ConvType>();
		String success = "true";
		String syncKey = WChatUtil.TAG_SYNC_KEY;
		while (true) {
			MessageEntity messageEntity = WChatUtil.folderSync(folderId, syncKey);
			try {
				if (DebugConfig.DEBUG)
					System.out.println(
							"############################### send folderSync request ###############################");
				// Each page is a blocking request with callback id "8" and a 60-second wait.
				Weimi.WeimiPacket responseMessage = syncQueue(messageEntity, "8", 60);
				WChatMessage.FolderSyncResp packetRep = WChatMessage.FolderSyncResp.parseFrom(responseMessage.getContent().toByteArray());
				for (String subFolder : packetRep.getChildIdList()) {
					// Every child folder's sync key is reset before its id is parsed, including
					// children skipped below.
					wChatStore.syncKeys.put(subFolder, WChatUtil.TAG_SYNC_KEY);
					// An id with parts P-T-L gives type tag T and local id L. Ids with fewer than
					// three parts are skipped, and property folders add nothing to the map.
					String[] parts = subFolder.split("-");
					if (parts.length < 3) {
						continue;
					}
					String folderType = parts[1];
					String localFolderId = parts[2];
					if (FolderID.CONV_TAG.equals(folderType)) {
						convIdList.put(localFolderId, ConvType.single);
					} else if (FolderID.GROU_TAG.equals(folderType)) {
						convIdList.put(localFolderId, ConvType.group);
					} else if (FolderID.PROP_TAG.equals(folderType)) {

					}

				}

				// An empty next key ends paging; otherwise the loop requests the next page with
				// it.
				String nextKey = packetRep.getNextKey();
				if (SyncKey.isEmpty(nextKey)) {
					break;
				}
				syncKey = nextKey;
			} catch (WChatException e) {
				// A failed request or a bad protobuf stops paging, and the notice is still sent
				// with the ids gathered so far.
				success = "false";
				break;
			} catch (InvalidProtocolBufferException e) {
				success = "false";
				break;
			}
		}

		// 集中发送的消息
		if (DebugConfig.DEBUG)
			System.out.println(
					"############################### receive folderSync response #############################");
		WeimiNotice notice = new WeimiNotice(NoticeType.conversation, convIdList, success);
		NotifyCenter.clientNotifyChannel.add(notice);
	}

	/**
	 * 创建会话，将生成的会话ID写入存储中，供后续消息发送用 1、如果创建单聊会话，则单聊Meta后续直接塞入单聊会话中发送
	 * 2、如果创建群会话，等于进群，后续操作都在群会话中操作
	 *
	 * @param uidOrGid
	 * @param type
	 * @return
	 * @throws WChatException 
	 */
	@Deprecated
	protected String createConversation(String uidOrGid, ConvType type) throws WChatException {
		if (DebugConfig.DEBUG)
			System.out.println("Create conversation with " + uidOrGid);
		// Derives the folder id from the current uid and the target via FolderID for the given
		// type. It seeds the sync key only when absent, so existing sync progress survives. No
		// server call is made, and a null or unknown type throws 603.
		String folderId = null;
		if (ConvType.single == type) {
			folderId = FolderID.onConversation(managerCenter.getUid(), uidOrGid);
			// 初始化单聊的sinkey
			if (!wChatStore.syncKeys.containsKey(folderId)) {
				wChatStore.syncKeys.put(folderId, WChatUtil.TAG_SYNC_KEY);
			}
			if (DebugConfig.DEBUG)
				System.out.println("Create conversation with " + uidOrGid + " successed!");
			return folderId;
		}
		if (ConvType.group == type) {
			folderId = FolderID.onGroup(managerCenter.getUid(), uidOrGid);
			// 初始化群聊的sinkey
			if (!wChatStore.syncKeys.containsKey(folderId)) {
				wChatStore.syncKeys.put(folderId, WChatUtil.TAG_SYNC_KEY);
			}
			if (DebugConfig.DEBUG)
				System.out.println("Create conversation with " + uidOrGid + " successed!");
			return folderId;
		}
		if (ConvType.room == type) {
			folderId = FolderID.onRoom(managerCenter.getUid(), uidOrGid);
			// 初始化直播间的sinkey
			if (!wChatStore.syncKeys.containsKey(folderId)) {
				wChatStore.syncKeys.put(folderId, WChatUtil.TAG_SYNC_KEY);
			}
			if (DebugConfig.DEBUG)
				System.out.println("Create conversation with " + uidOrGid + " successed!");
			return folderId;
		}

		throw new WChatException("聊天类型需要指定", 603);
	}

	/**
	 * 发送封包
	 *
	 * @param conversationID
	 * @param meta
	 */
	protected void sendMeta(String conversationID, WChatMessage.Meta meta, int custTimeout) throws WChatException {
		if (DebugConfig.DEBUG)
			System.out.println("发送消息：" + meta.getId() + "-------------------------");
		// 校验必须要在线才能发送Meta
		if (!managerCenter.isConnected()) {

			// 集中发送的消息
			WeimiNotice notice1 = new WeimiNotice(NoticeType.logging, "网络中断 " + "sendMeta", "");
			NotifyCenter.clientNotifyChannel.add(notice1);

			throw new WChatException("网络启动失败", 610);
		}
		// Metas are appended to a per-conversation queue in wChatStore.sendMeta. The put stores a
		// newly created queue and is harmless for an existing one.
		Queue<WChatMessage.Meta> sendQueue = wChatStore.sendMeta.get(conversationID);
		if (null == sendQueue) {
			sendQueue = new LinkedList<WChatMessage.Meta>();
		}
		sendQueue.add(meta);
		wChatStore.sendMeta.put(conversationID, sendQueue);

		// 关联超时时间
		if (0 != custTimeout)
			wChatStore.timeoutList.put(meta.getId(), custTimeout);
		// A custTimeout of 0 records no timeout entry. In either case sync is then triggered for
		// this conversation with a null second argument.
		WChatUtil.sync(conversationID, null);

	}

	/**
	 * 关闭长连接
	 *
	 * @return
	 */
	protected boolean disconnectSocket() {
		// Local teardown only: no logout packet is sent and the stored token is kept.
		return logout(false);
	}

	/**
	 * 上层调用，完备的退出，清除登录信息
	 *
	 * @return
	 */
	public boolean logout() {
		// Full logout: sends the logout packet and clears the token before the local teardown.
		return logout(true);
	}

	private boolean logout(boolean sendlogout) {
		if (DebugConfig.DEBUG)
			System.out.println("User exec logout");
		if (sendlogout) {
			try {
				// The logout request uses callback id "20". Errors while building or queueing it
				// are ignored so teardown still happens.
				byte[] entity = WeimiUtil.generateRequestEntity("20", WeimiSort.logout, null, null);
				MessageEntity messageEntity = new MessageEntity(entity);

				WChatStore.getWChatStore().messageQ.put(messageEntity);
			} catch (Exception e) {
			}
			try {
				// Waits one second so the queued logout packet has a chance to leave before the
				// connection is cleared.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			managerCenter.setToken(null);
		}

		// Clearing the flag first makes netManager ignore network events that arrive during
		// teardown.
		managerCenter.setAuthed(false);
		// 停掉心跳
		HeartBeat.stopTimer();
		// 实际断开
		managerCenter.clear();

		// 通知UI退出
		NotifyCenter.closeNotifyCenter();

		// Clears the shared store, so sync keys and queued sends are lost.
		wChatStore.clearWChatStore();

		if (managerCenter.CountlyEnable) {
			Countly.sharedInstance().onStop();
		}
		// 解绑广播
		try {
			// 确保卸载时候注册的广播
			if (null != context && receiver != null) {
				// A second logout finds the receiver already unregistered; Android's
				// IllegalArgumentException is swallowed by the catch.
				context.unregisterReceiver(receiver);
			}
		} catch (Exception e) {
		}
		if (DebugConfig.DEBUG)
			System.out.println("User exec logout completed");
		// Returns true in every case, including when sending the logout packet failed.
		return true;
	}

	/**
	 * 认证发包
	 * 
	 */
	protected AuthResultData authWChat(String callbackId, int custTimeout) throws WChatException {
		// Sends the handshake and stores uid, token, slice size and media timing from the reply.
		// On failure it reconnects or tears down, then rethrows. On success it starts the
		// heartbeat and sets the authed flag last.
		AuthResultData results = new AuthResultData();
		// 封装消息协议
		byte[] entity = WeimiUtil.generateRequestEntityHandshake(callbackId);
		MessageEntity messageEntity = new MessageEntity(entity);

		try {
			// Timeout (601), interruption (608), non-200 (609) and no-connection (610) errors from
			// syncQueue all land in the catch below.
			Weimi.WeimiPacket responseMessage = syncQueue(messageEntity, callbackId, custTimeout);

			// An empty uid returns success false directly, without logout, reconnect or an
			// exception.
			if (responseMessage.getUid() == null || "".equals(responseMessage.getUid())) {
				if (DebugConfig.DEBUG)
					System.out.println("userId is null");
				results.success = false;
				return results;
			}
			managerCenter.setUid(responseMessage.getUid());

			boolean isquit = false;
			String msgquit = null;
			int handshakeCode = 0;
			// The content is parsed as JSON. Any parse or type error is swallowed, so the
			// handshake continues with defaults and no quit code.
			if (null != responseMessage.getContent()) {
				try {
					final String jsonstr = responseMessage.getContent().toStringUtf8();
					if (jsonstr.length() > 0) {
						JSONObject jsonObj = new JSONObject(jsonstr);
						if (jsonObj.has("handshakeCode")) {
							handshakeCode = jsonObj.getInt("handshakeCode");
							// Only handshake codes 600 and 601 mark the session as refused, with
							// the optional content text as the message.
							if (600 == handshakeCode || 601 == handshakeCode) {
								if (jsonObj.has("content")) {
									msgquit = jsonObj.getString("content");
								}
								isquit = true;
							}
						}

						if (jsonObj.has("conf")) {
							final JSONObject jsonconf = jsonObj.getJSONObject("conf");
							if (jsonconf.has("pieceSize")) {
								int pieceSize = jsonconf.getInt("pieceSize");
								// Zero or negative piece sizes are ignored and the current slice
								// size is kept.
								if (pieceSize > 0)
									managerCenter.setSliceSize(pieceSize);
							}

							if (jsonconf.has("missTimeout")) {
								int missTimeout = jsonconf.getInt("missTimeout");
								// The server's missTimeout is copied to the UDP client singleton.
								SyncSipUDPClient.instance().missTimeout = missTimeout;
							}

							// 媒体丢包等待时间
							if (managerCenter.MediaEnable && jsonconf.has("missTimeout")) {
								int missTimeout = jsonconf.getInt("missTimeout");
								SyncSipUDPClient.instance().missTimeout = missTimeout;
							}
						}

						if (jsonObj.has("userInfo")) {
							JSONObject userInfo = jsonObj.getJSONObject("userInfo");
							// User info is returned to the caller as the raw JSON string.
							results.userInfo = userInfo.toString();
						}

						// 如果有 systemTime 字段，解析后设置给媒体客户端
						if (managerCenter.MediaEnable && jsonObj.has("systemTime")) {
							SyncSipUDPClient.instance().systemTime = jsonObj.getLong("systemTime");
						}
					}
				} catch (Exception e) {
				}
			}

			// 握手返回错误码时抛出异常，由上层读取错误码
			if (isquit) {
				// Code 600 is thrown as 600 and 601 as 620. Both reach the catch below, which
				// schedules a reconnect or logs out.
				switch (handshakeCode) {
				case 600:
					throw new WChatException(msgquit, 600);
				case 601:
					throw new WChatException(msgquit, 620);
				}
			}

			// The session token is taken from the reply's text field.
			managerCenter.setToken(responseMessage.getText());
			managerCenter.setAuthType("MAuth");
		} catch (WChatException e) {
			if (DebugConfig.DEBUG)
				System.out.println("Auth failed before foldersync!");

			// 集中发送的消息
			WeimiNotice notice1 = new WeimiNotice(NoticeType.logging, "Auth failed before foldersync!", "");
			NotifyCenter.clientNotifyChannel.add(notice1);

			// In the background a reconnect is scheduled; in the foreground a local logout runs.
			// Either way the error is rethrown with its original status code.
			if (managerCenter.isBackground) {
				managerCenter.reConnectLater();
			} else {
				logout(false);
			}
			throw new WChatException(e.getMessage(), e, e.getStatusCode());
		}

		// Runs only after a successful handshake. The unread fetch and a 240/240 heartbeat come
		// before the authed flag is set.
		WChatUtil.getUnreadItem();

		// 认证成功后才开启心跳
		HeartBeat.startTimer(240, 240);

		// 认证的最后设置标记，避免出现中间认证的逻辑
		managerCenter.setAuthed(true);

		if (managerCenter.CountlyEnable) {
			Countly.sharedInstance().onStart();
		}
		results.success = true;
		return results;
	}

	/**
	 * 发送通用空属性封包，方便用户自行解析返回的协议组织，方便用户直接拿到封包，自行封装
	 *
	 * @param singleJson
	 *            根据协议文档要求，需要放到封包中纯字符串json对象
	 * @param binaryArray
	 *            在多媒体上传以及二进制传输情况下指定，用来上传二进制数据；文本信息也可以传入时候也必传
	 * @param msgid
	 *            唯一标识避免消息发送重复
	 * @param sort
	 *            请参照业务逻辑类型设定自定义sort号
	 */
	protected boolean sendCommRequest(String singleJson, int sort, byte[] binaryArray, String msgid, int custTimeout)
			throws WChatException {
		// The JSON is sent UTF-8 encoded as the content, with the optional binary payload, and
		// msgid doubles as the timeout tag.
		ByteString content = ByteString.copyFromUtf8(singleJson);
		byte[] entity = WeimiUtil.generateRequestEntityExt(msgid, sort, content, binaryArray);
		MessageEntity messageEntity = new MessageEntity(entity);
		messageEntity.setTimeoutTag(msgid);

		// The entity is built before the connection check; when not connected, nothing is queued
		// and code 610 is thrown.
		if (!managerCenter.isConnected()) {

			// 集中发送的消息
			WeimiNotice notice1 = new WeimiNotice(NoticeType.logging, "网络中断 " + "sendCommRequest", "");
			NotifyCenter.clientNotifyChannel.add(notice1);

			throw new WChatException("网络启动失败", 610);
		}

		// The timeout is always recorded here, even 0, whereas sendMeta skips zero.
		wChatStore.timeoutList.put(msgid, custTimeout);

		if (DebugConfig.DEBUG)
			System.out.println(
					"############################### send weiboex request ###############################");

		try {
			wChatStore.messageQ.put(messageEntity);
			// true means queued, not answered.
			return true;
		} catch (InterruptedException e) {
			throw new WChatException("发送微博接口请求被中断", e, 608);
		}
	}

	/**
	 * 发送心跳包
	 */
	private void sendHeartbeat() {

		// The heartbeat uses callback id "2". It is queued only if startConnection succeeds, and
		// an interruption is only logged.
		byte[] entity = WeimiUtil.generateRequestEntity("2", WeimiSort.heartbeat, null, null);
		MessageEntity messageEntity = new MessageEntity(entity);

		if (DebugConfig.DEBUG)
			System.out.println(
					"############################### send heartbeat request ###############################");
		if (!managerCenter.startConnection(false)) {
			return;
		}

		try {
			wChatStore.messageQ.put(messageEntity);
		} catch (InterruptedException e) {
			if (DebugConfig.DEBUG)
				System.out.println("发送心跳请求被中断!");
		}
	}
	
	/**
	 * 激活
	 */
	protected void doActive() {
		// The activation packet reuses the heartbeat sort with callback id "1".
		byte[] entity = WeimiUtil.generateRequestEntity("1", WeimiSort.heartbeat, null, null);
		MessageEntity messageEntity = new MessageEntity(entity);
				// 集中发送的消息
				WeimiNotice notice = new WeimiNotice(NoticeType.logging, "doActive()", "");
				NotifyCenter.clientNotifyChannel.add(notice);

				// The retry counter is reset before deciding whether to send now or recover.
				managerCenter.reSetRetryCon();
				// 假如发生了一种诡异的情况，网络状态是断开的，可发激活统计请求，需要判断一下！
				TimerTask task = new TimerTask() {
					public void run() {
						// 超时移除队列
						wChatStore.tagTimeList.remove("1");

						managerCenter.stopConnection();
						managerCenter.reConnectLater();
					}
				};
				// When offline, the task runs after 1 second: it drops tag "1", stops the
				// connection and schedules a reconnect. Its future is stored under "1" in
				// tagTimeList.
				if (!managerCenter.isConnected()) {
					ScheduledFuture<?> taskTimer = managerCenter.scheduledTimer.schedule(task, 1, TimeUnit.SECONDS);
					wChatStore.tagTimeList.put("1", taskTimer);
					return;
				}

				try {
					wChatStore.messageQ.put(messageEntity);
				} catch (InterruptedException e) {
					if (DebugConfig.DEBUG)
						System.out.println("发送心跳请求被中断!");
				}
	}
}
