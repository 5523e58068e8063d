/*
 * Drives a chat client session on top of shared ManagerCenter and WChatStore state: setup,
 * authentication, conversation sync, sending and logout. Requests become MessageEntity packets put
 * on wChatStore.messageQ, and blocking calls then wait on wChatStore.syncBlockingQ for a reply
 * whose callback id matches the request name. OauthUser fetches tokens over HTTP, then authWChat
 * performs the handshake, reads server settings and clock offset, and marks the session authed.
 * Sending text resolves a folder id, queues the meta per folder and starts a sync, while logout
 * tears down the heartbeat, notify center and store. initUtils must run before any call that uses
 * wChatUtil.
 */
package com.zalvilix.wchat;

import com.zalvilix.wchat.countly.Countly;
import com.zalvilix.wchat.data.AuthResultData;
import com.zalvilix.wchat.message.ConvType;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zalvilix.wchat.protocol.FolderID;
import com.zalvilix.wchat.protocol.MetaMessageType;
import com.zalvilix.wchat.protocol.SyncKey;
import com.zalvilix.wchat.protocol.WChatMessage;
import com.zalvilix.wchat.protocol.Weimi;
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
import com.zalvilix.wchat.protocol.WeimiSort;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import matrix.sdk.util.Context;

import org.apache.http.HttpResponse;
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

import test.FileLogger;

public class BasicImpl {
	
	/**
	 * Shared session state: the message and reply queues, per-folder sync keys, pending send
	 * queues and the timeout table.
	 */
	protected WChatStore wChatStore;
	/**
	 * Connection state, auth flags, tokens, uid and device and platform info for the session.
	 */
	protected ManagerCenter managerCenter;
	
	protected ShortConnect shortConnect = new ShortConnect();
	private NetworkReceiver receiver = new NetworkReceiver();
	private static Context context;
	
	/**
	 * Static, so every instance shares one heartbeat manager; initUtils registers this instance's
	 * managerCenter and wChatStore with it and logout removes them.
	 */
	public static HeartBeat heartBeatManager = new HeartBeat();
	
	/**
	 * Created by initUtils and null until then, so sending, folder sync and authentication cannot
	 * run before that call.
	 */
	WChatUtil wChatUtil;
	/**
	 * Milliseconds by which the local clock is ahead of the server clock, set from the handshake's
	 * systemTime; it stays 0 until a handshake supplies one.
	 */
	private int timeDiff = 0;

 	/**
 	 * managerCenter and wChatStore must already be assigned, because both are handed to the
 	 * heartbeat manager and to the new WChatUtil.
 	 */
 	void initUtils() {
		heartBeatManager.add(managerCenter,wChatStore);
		wChatUtil = new WChatUtil(managerCenter,wChatStore);
	}
	
	/**
	 * Server time in seconds, found by removing timeDiff from the local clock: local 1,000,010,000
	 * ms with timeDiff 5000 gives (1,000,010,000 − 5000) / 1000 = 1,000,005.
	 */
	long currentSystemTime(){
		return (System.currentTimeMillis() - timeDiff) / 1000;
	}
	
	/**
	 * Replaces only the device info; the longer overload also stores context and platform info.
	 */
	public void initSDK(DeviceInfo deviceInfo) throws WChatException {
		managerCenter.setDeviceInfo(deviceInfo);
	}

	
	
	/**
	 * Sets the feature flags first because the steps below read them, stores context, device and
	 * platform info on managerCenter, then makes the short-connection client re-read its base URL.
	 */
	public void initSDK(Context context, DeviceInfo deviceInfo,
			String clientVersion, ServerType platform, String lang,
			String channel, String clientId) throws WChatException {

		Context ctx = context;
		context = Context.getApplicationContext();
		
		// 设置是否使用媒体引擎
		managerCenter.MediaEnable = false ;
		
		// 设置是否统计上报
		managerCenter.CountlyEnable = false;
		if(managerCenter.CountlyEnable){
			Countly.sharedInstance().init(context);
		}
		
		managerCenter.setContext(context);
		BasicImpl.context = context;
		managerCenter.setDeviceInfo(deviceInfo);
		managerCenter.setPlatformInfo(clientVersion, platform, lang, channel,
				clientId);
		shortConnect.resetBaseUrl();
		if (managerCenter.MediaEnable) {
			ExecutorService exec = Executors.newCachedThreadPool();
			SendSipUDPServer server = new SendSipUDPServer(managerCenter);
			exec.execute(server);
		}
	}

	/**
	 * Returns a new DeviceInfo with client version 7.7; nothing else is set here.
	 */
	protected DeviceInfo prepareForDeviceInfo() {
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.clientVersionMajor = 7;
		deviceInfo.clientVersionMinor = 7;
		return deviceInfo;
	}
	
	/**
	 * isBackground is stored even when already authed, and an authed session returns success at
	 * once without another token request or handshake. Otherwise tokens and uid are fetched and
	 * stored on managerCenter, the auth type and OAuth flag are set, and only then is the
	 * handshake, which is built from managerCenter, sent.
	 */
	public AuthResultData OauthUser(String udid, String oauthClientId,String oauthClientSecret, 
			boolean isBackground,  int timeout)
			throws WChatException {
		
		managerCenter.isBackground = isBackground;
		// 重复认证直接返回
		if (managerCenter.isAuthed()) {
			return new AuthResultData(true, null);
		}
		managerCenter.checkDeviceInfo();
		CheckUtil.StringCheck(udid, "udid");
		timeout = CheckUtil.TimeoutCheck(timeout, 2);
		getToken(udid,oauthClientId,oauthClientSecret);
		managerCenter.setAuthType("WOAuth");
		managerCenter.setOauth(true);
		return authWChat("WOAuthShake", timeout);
	}
	
	/**
	 * Posts a form-encoded udid grant to the server's /app/token endpoint with 5-second
	 * connection-manager, connect and read timeouts. From the result object, access and refresh
	 * tokens are stored only when both are present, and a numeric uid is stored as its decimal
	 * string.
	 */
	private void getToken(String udid,String oauthClientId,String oauthClientSecret)throws WChatException{
		HttpPost httppost = new HttpPost(managerCenter.getUrl()+"/app/token");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("redirect_url", "urn:ietf:wg:oauth:2.0:oob"));
		nameValuePairs.add(new BasicNameValuePair("grant_type", "udid"));
		nameValuePairs.add(new BasicNameValuePair("udid", udid));
		nameValuePairs.add(new BasicNameValuePair("client_id", oauthClientId));
		nameValuePairs.add(new BasicNameValuePair("client_secret",oauthClientSecret));
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		HttpParams httpParameters = new BasicHttpParams(); 
		int timeoutConnManager = 5000;
		int timeoutSocket = 5000; 
		ConnManagerParams.setTimeout(httpParameters, timeoutConnManager);
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocket); 
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
		HttpResponse httpResponse = null;
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		try {
			httpResponse = httpClient.execute(httppost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8").trim();
				JSONObject responseObject = new JSONObject(strResult);
				if (responseObject.has("result")) {
					JSONObject resultObject = responseObject.getJSONObject("result");
					if (resultObject.has("refresh_token") && resultObject.has("access_token")) {
						managerCenter.setOtoken(resultObject.getString("access_token"));
						managerCenter.setRefreshToken(resultObject.getString("refresh_token"));
					}
					if (resultObject.has("uid")) {
						managerCenter.setUid(""+resultObject.getInt("uid"));
					}
				}
			}
		
		}catch(Exception e){
			// Any network, parse or JSON error surfaces as code 602; the finally block still shuts
			// the client's connection manager down.
			throw new WChatException(e.getMessage(),602);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
	}

	/**
	 * Checks run in order: authed, then the message id, the text and the target for this
	 * conversation type, then the summed values those checks return together with data. Returns
	 * true once the meta is queued and a sync started, not when it is delivered.
	 */
	protected boolean sendTextUniform(String id, String touid, String text,
			ConvType convType, byte[] data, int timeout, MetaMessageType type) throws WChatException {
		if (DebugConfig.DEBUG) {
			System.out.println("say to " + touid + ":" + text);
		}
		CheckUtil.AuthCheck(managerCenter.isAuthed());
		int metaLength = 0;
		metaLength += CheckUtil.StringCheck(id, "msgId");
		metaLength += CheckUtil.StringCheck(text, "text");
		metaLength += CheckUtil.TouidCheck(touid, managerCenter.getUid(), convType);
		CheckUtil.InputLengthCheck(metaLength, data);
		// Group targets are rewritten to gid form before the folder id is built, so "42" becomes
		// "G$42$1" and group folders are keyed by the gid.
		if(ConvType.group == convType){
			touid = GroupIdConv.uidTogid(touid);
		}
		String folderId = createConversation(touid, convType);
		// The message id passes through wChatStore.getIncrementID before going into the meta.
		WChatMessage.Meta meta = wChatUtil.generatedTextMeta(
				wChatStore.getIncrementID(id), touid, text, data, type);
		sendMeta(folderId, meta, timeout);
		return true;
	}
	
	/**
	 * Blocks until the reply whose callback id equals requestName arrives, failing with 601 on
	 * timeout, 609 on a non-200 reply and 608 on interruption.
	 */
	protected Weimi.WeimiPacket syncQueue(MessageEntity messageEntity,String requestName,int timeout) throws WChatException {

		// A false result from startConnection posts a logging notice and fails with 610 before
		// anything is queued.
		boolean result = managerCenter.startConnection(false);
		if (!result) {
			WeimiNotice info = new WeimiNotice(
					NoticeType.logging, "网络中断 syncQueue", "");
			NotifyCenter.clientNotifyChannel
					.add(info);
			throw new WChatException("网络启动失败",
					610);
		}

		if (DebugConfig.DEBUG) {
			System.out.println("send Auth request!");
		}

		WeimiNotice info = new WeimiNotice(
				NoticeType.logging, "send Auth request!", "");
		NotifyCenter.clientNotifyChannel.add(info);

		try {
			// The reply queue is cleared before the request is enqueued, so an earlier reply
			// cannot be taken as the answer to this one.
			wChatStore.syncBlockingQ.clear();
			wChatStore.messageQ.put(messageEntity);
		} catch (InterruptedException e) {
			throw new WChatException(requestName+"请求被中断", e,
					608);
		}

		try {
			// 等待与请求名对应的回复
			while (true) {
				// The timeout applies to each poll, so every reply with another callback id
				// restarts the wait; clearing after each poll drops any packets queued behind the
				// one taken.
				Weimi.WeimiPacket ret = wChatStore.syncBlockingQ
						.poll(timeout, TimeUnit.SECONDS);
				wChatStore.syncBlockingQ.clear();
				if (null == ret) {
					throw new WChatException(requestName+"请求超时",
							601);
				}
				// A non-200 reply fails with 609 even when its callback id belongs to another
				// request.
				if (ret.getCode() != 200) {
					throw new WChatException(requestName+"请求失败",
							609);
				}
				String callbackId = ret.getCallbackId();
				if(requestName.equals(callbackId)){
					return ret;
				}
			}
		} catch (InterruptedException e) {
			throw new WChatException(requestName+"回复被中断", e,
					608);
		}
	}
	
	/**
	 * Pages through the root folder's children from the initial sync key, using request name "8"
	 * and a 60-second wait per page. Each child id has its sync key reset to the initial tag, and
	 * single and group children are collected by uid. A conversation notice is always posted with
	 * the collected children and "true", or "false" if a page failed.
	 */
	protected void folderSync() {

		String rootId = FolderID.onRoot(managerCenter.getUid());
		HashMap<String, ConvType> childList = new HashMap<String, ConvType>();
		{
			String result = "true";
			String syncKey = wChatStore.TAG_SYNC_KEY;
			while (true) {
				MessageEntity messageEntity = wChatUtil.folderSync(rootId, syncKey);
				try {
					if (DebugConfig.DEBUG) {
						System.out
								.println("############################### send folderSync request ###############################");
					}
					Weimi.WeimiPacket ret = syncQueue(messageEntity,"8",60);

					WChatMessage.FolderSyncResp messageResp = WChatMessage.FolderSyncResp
							.parseFrom(ret.getContent().toByteArray());
					for (String id : messageResp.getChildIdList()) {
						wChatStore.syncKeys.put(id,
								wChatStore.TAG_SYNC_KEY);
						// Ids split on "-" need at least three parts: the second is the type tag
						// and the third the uid, so "a-b-c" gives type "b" and uid "c". Shorter
						// ids keep their sync key but are not listed.
						String arr[] = id.split("-");
						if(arr.length < 3){
							continue;
						}
						String type = arr[1];
						String uid = arr[2];
						if (FolderID.CONV_TAG.equals(type)) {
							childList.put(uid, ConvType.single);
						} else if (FolderID.GROU_TAG.equals(type)) {
							childList.put(uid, ConvType.group);
						} else if (FolderID.PROP_TAG.equals(type)) {
						}
					}

					String nextKey = messageResp.getNextKey();
					// An empty next key ends paging; otherwise it becomes the key for the next
					// request.
					if (SyncKey.isEmpty(nextKey)) {
						break;
					}
					syncKey = nextKey;
				} catch (WChatException e) {
					result = "false";
					break;
				} catch (InvalidProtocolBufferException e) {
					result = "false";
					break;
				}
			}
			if (DebugConfig.DEBUG) {
				System.out
						.println("############################### receive folderSync response #############################");
			}
			WeimiNotice info = new WeimiNotice(
					NoticeType.conversation, childList, result);
			NotifyCenter.clientNotifyChannel
					.add(info);
		}
	}
	
	/**
	 * Builds the folder id from the current uid and target for the conversation type and registers
	 * it with the initial sync key only when absent, so an existing key is not reset. Any other
	 * type, null included, fails with 603.
	 */
	protected String createConversation(String touid, ConvType convType)
			throws WChatException {
		if (DebugConfig.DEBUG) {
			System.out.println("Create conversation with " + touid);
		}
		String folderId = null;
		
		if (ConvType.single == convType) {
			folderId = FolderID.onConversation(managerCenter.getUid(),
					touid);
			if (!wChatStore.syncKeys.containsKey(folderId)) {
				wChatStore.syncKeys.put(folderId, wChatStore.TAG_SYNC_KEY);
			}
			if (DebugConfig.DEBUG) {
				System.out.println("Create conversation with " + touid
						+ " successed!");
			}
			return folderId;
		} else if(ConvType.group == convType) {
			folderId = FolderID.onGroup(managerCenter.getUid(),touid);
			if (!wChatStore.syncKeys.containsKey(folderId)) {
				wChatStore.syncKeys.put(folderId, wChatStore.TAG_SYNC_KEY);
			}
			if (DebugConfig.DEBUG) {
				System.out.println("Create conversation with " + touid
						+ " successed!");
			}
			return folderId;
		}else if(ConvType.room == convType) {
			folderId = FolderID.onRoom(managerCenter.getUid(),touid);
			if (!wChatStore.syncKeys.containsKey(folderId)) {
				wChatStore.syncKeys.put(folderId, wChatStore.TAG_SYNC_KEY);
			}
			if (DebugConfig.DEBUG) {
				System.out.println("Create conversation with " + touid
						+ " successed!");
			}
			return folderId;
		}else {
			throw new WChatException("聊天类型需要指定",
					603);
		}
	}
	
	/**
	 * Requires a live connection, otherwise posts a logging notice and fails with 610. The meta is
	 * appended to a per-folder FIFO queue created on first use, and a sync of that folder is then
	 * started.
	 */
	protected void sendMeta(String folderId, WChatMessage.Meta meta, int timeout)
			throws WChatException {
		if (DebugConfig.DEBUG) {
			System.out.println("发送消息：" + meta.getId() + "-------------------------");
		}
		if (!managerCenter.isConnected()) {
			WeimiNotice info = new WeimiNotice(
					NoticeType.logging, "网络中断 sendMeta", "");
			NotifyCenter.clientNotifyChannel
					.add(info);
			throw new WChatException("网络启动失败",
					610);
		}
		Queue<WChatMessage.Meta> queue = wChatStore.sendMeta.get(folderId);
		if (queue == null) {
			queue = new LinkedList<WChatMessage.Meta>();
			wChatStore.sendMeta.put(folderId, queue);
		}
		queue.add(meta);
		// A timeout of 0 adds no entry to timeoutList.
		if (0 != timeout)
			wChatStore.timeoutList.put(meta.getId(), timeout);
		wChatUtil.sync(folderId,null);
	}

	/**
	 * Drops the local session but keeps the token and sends no logout request.
	 */
	protected boolean disconnectSocket() {
		return logout(false);
	}
	
	public boolean logout() {
		return logout(true);
	}

	/**
	 * With all set, a logout request with callback id "20" is enqueued and the token cleared; any
	 * failure while enqueuing is ignored so local teardown still runs. Both paths then clear the
	 * authed flag, unregister the heartbeat and clear managerCenter, the notify center and the
	 * store.
	 */
	private boolean logout(boolean all) {
		if (DebugConfig.DEBUG) {
			System.out.println("User exec logout");
		}
		if (all) {
			try {
				byte[] stream = WeimiUtil.generateRequestEntity(
						"20", WeimiSort.logout, null, null);
				MessageEntity messageEntity = new MessageEntity(
						stream);
				wChatStore.messageQ.put(messageEntity);
			} catch (Exception e) {

			}
			managerCenter.setToken(null);
		}

		managerCenter.setAuthed(false);
		heartBeatManager.remove(managerCenter,wChatStore);
		managerCenter.clear();
		NotifyCenter.closeNotifyCenter();
		wChatStore.clearWChatStore();
		
		if(managerCenter.CountlyEnable){
			Countly.sharedInstance().onStop();
		}
		return true;
	}

	/**
	 * Sends the handshake, waits for the reply named authCallbackId and needs a uid in it,
	 * otherwise returning success false without logging out. The JSON content may carry a quit
	 * code, slice size, miss timeout, user info and server time; errors while reading it are
	 * ignored. Handshake codes 600 and 601 fail as 600 and 620, and any WChatException here logs
	 * out locally and is rethrown with its code.
	 */
	protected AuthResultData authWChat(String authCallbackId, int timeout)
			throws WChatException {
		
		AuthResultData authResultData = new AuthResultData();
		byte[] stream = WeimiUtil
				.generateRequestEntityHandshake(managerCenter,authCallbackId);
		MessageEntity messageEntity = new MessageEntity(stream);
		try {
			Weimi.WeimiPacket ret = syncQueue(messageEntity,authCallbackId,timeout);
			
			// !"".endsWith(uid) holds only for a non-empty uid, so a null or empty uid takes the
			// failure branch.
			if(ret.getUid() != null && !"".endsWith(ret.getUid())){
		
				managerCenter.setUid(ret.getUid());
				
			}else {
				if(DebugConfig.DEBUG){
					System.out.println("userId is null");	
				}
				
				authResultData.success=false;
				return authResultData;
				
			}
			boolean isquit = false;
			String quitMessage = null;
			int handshakeCode = 0;
			if (ret.getContent() != null) {
				try {
					String jsonstr = ret.getContent().toStringUtf8();
					if(jsonstr.length() > 0){
						JSONObject jsonObj = new JSONObject(jsonstr);
						if (jsonObj.has("handshakeCode")) {
							handshakeCode = jsonObj.getInt("handshakeCode");
							if (600 == handshakeCode
									|| 601 == handshakeCode) {
								if (jsonObj.has("content")) {
									quitMessage = jsonObj.getString("content");
								}
								isquit = true;
							}
						}
						
						if(jsonObj.has("conf")){
							JSONObject jsonconf = jsonObj.getJSONObject("conf");
							if(jsonconf.has("pieceSize")){
								int size = jsonconf.getInt("pieceSize");
								// Only a positive pieceSize replaces the slice size.
								if(size > 0){
									managerCenter.setSliceSize(size);
								}
							}
							if(jsonconf.has("missTimeout")){
								int missTimeout = jsonconf.getInt("missTimeout");
								SyncSipUDPClient.instance().missTimeout = missTimeout;
							}
							if(managerCenter.MediaEnable){
								int missTimeout = jsonconf.getInt("missTimeout");
								SyncSipUDPClient.instance().missTimeout = missTimeout;
							}
						}
						
						if(jsonObj.has("userInfo")) {
							JSONObject userInfo = jsonObj.getJSONObject("userInfo");
							authResultData.userInfo = userInfo.toString();
						}
						
						if (jsonObj.has("systemTime")) {
							long systemTime = jsonObj.getLong("systemTime");
							if(!managerCenter.MediaEnable){
								SyncSipUDPClient.instance().systemTime = systemTime;
							}
							// systemTime is in seconds: local 1,000,005,000 ms with systemTime
							// 1,000,000 gives timeDiff 1,000,005,000 − 1,000,000,000 = 5000.
							timeDiff = (int)(System.currentTimeMillis() - systemTime * 1000);
							//日志记录时间差 timeDiff。
							FileLogger.setTimeDiff(timeDiff);
						}
					}
				} catch (Exception e) {

				}
			}

			if (isquit) {
				switch (handshakeCode) {
				case 600:
					throw new WChatException(quitMessage, 600);
				case 601:
					throw new WChatException(quitMessage, 620);
				}
			}
			// The session token comes from the reply's text, and the auth type becomes MAuth,
			// replacing WOAuth set by OauthUser.
			managerCenter.setToken(ret.getText());
			managerCenter.setAuthType("MAuth");
		} catch (WChatException e) {
			if (DebugConfig.DEBUG) {
				System.out.println("Auth failed before foldersync!");
		
			}
			
			WeimiNotice info = new WeimiNotice(
					NoticeType.logging, "Auth failed before foldersync!", "");
			NotifyCenter.clientNotifyChannel
					.add(info);
			logout(false);
			throw new WChatException(e.getMessage(), e, e.getStatusCode());
		}
		// Unread items are requested before the session is marked authed.
		wChatUtil.getUnreadItem();
		managerCenter.setAuthed(true);
		
		if(managerCenter.CountlyEnable){
			Countly.sharedInstance().onStart();
		}
		
		authResultData.success = true;
		return authResultData;
	}
	
	/**
	 * Wraps jsonstr as UTF-8 content alongside type and the raw stream; extra serves as both the
	 * packet's timeout tag and its timeoutList key, and an entry is added even for a timeout of 0.
	 * Needs a live connection (610), fails with 608 if interrupted while enqueuing, and returns
	 * true once queued.
	 */
	protected boolean sendCommRequest(String jsonstr,int type, byte[] stream,String extra, int timeout)
			throws WChatException {
		ByteString content = ByteString.copyFromUtf8(jsonstr);
		byte[] messageStream = WeimiUtil.generateRequestEntityExt(extra,type,content,stream);
		MessageEntity messageEntity = new MessageEntity(messageStream);
		messageEntity.setTimeoutTag(extra);
		
		if (!managerCenter.isConnected()) {
			WeimiNotice info = new WeimiNotice(
					NoticeType.logging, "网络中断 sendCommRequest", "");
			NotifyCenter.clientNotifyChannel
					.add(info);
			throw new WChatException("网络启动失败",
					610);
		}
		wChatStore.timeoutList.put(extra, timeout);
		if (DebugConfig.DEBUG) {
			System.out
					.println("############################### send weiboex request ###############################");
		}
		try {
			wChatStore.messageQ.put(messageEntity);
		} catch (InterruptedException e) {
			throw new WChatException("发送微博接口请求被中断", e,
					608);
		}
		return true;
	}

	/**
	 * Enqueues a heartbeat request with callback id "1" and posts a logging notice; an interrupt
	 * while enqueuing drops the heartbeat without throwing.
	 */
	protected void doActive() {

		byte[] stream = WeimiUtil.generateRequestEntity("1",
				WeimiSort.heartbeat, null, null);
		MessageEntity messageEntity = new MessageEntity(stream);
		
		WeimiNotice info = new WeimiNotice(
				NoticeType.logging, "doActive()", "");
		NotifyCenter.clientNotifyChannel
				.add(info);
		
		try {
			wChatStore.messageQ.put(messageEntity);
		} catch (InterruptedException e) {
			if (DebugConfig.DEBUG) {
				System.out.println("发送心跳请求被中断!");
			}

		}
	}
}
