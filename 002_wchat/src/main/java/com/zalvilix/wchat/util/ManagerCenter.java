/*
 * Holds one shared client session: credentials, auth type, server addresses, device and platform
 * info, and the connected and authed flags, and drives connecting and re-authenticating to the
 * push server. startConnection checks the device network, probes server ports through start,
 * records the connected flag, and when a session existed (or a background retry has credentials)
 * runs reAuthWChat. reAuthWChat queues a handshake on WChatStore.messageQ and waits on
 * syncBlockingQ for the matching reply. reConnectLater runs startConnection on the scheduler with
 * growing delays, keeping at most one pending retry through a tag in WChatStore.tagTimeList.
 * setDeviceInfo must come before setPlatformInfo, because the user agent reads deviceInfo.
 */
package com.zalvilix.wchat.util;

import android.content.Context;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.zalvilix.wchat.ServerType;
import com.zalvilix.wchat.WeimiInfo;
import com.zalvilix.wchat.countly.Countly;
import com.zalvilix.wchat.countly.OpenUDIDManager;
import com.zalvilix.wchat.message.NetworkType;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protobuf.ByteString;
import com.zalvilix.wchat.protocol.Weimi;

import java.net.InetSocketAddress;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ManagerCenter {

	/**
	 * Single shared instance, created lazily by the first getInstance call.
	 */
	private static ManagerCenter managerCenter = null;

	private String uid;
	private volatile String token;
	private boolean authHeader = false;
	private String authType; // candidate:Basic、OAuth 、MAuth
	private boolean isOauth = false;
	private Context mContext;

	public String clientId;

	/**
	 * authed and connected are static and volatile, so every thread sees one pair of flags; the
	 * instance setters below write these static fields.
	 */
	private static volatile boolean authed = false;
	private static volatile boolean connected = false;

	private int netType = 100;
	private String usernameAndPassword;
	/**
	 * Default slice size is 50 * 1024 = 51200 bytes.
	 */
	private int sliceSize = 50 * 1024;
	private int metaMaxLength = CheckUtil.META_MAX_LENGTH;
	public int push_port = 7080;

	private String serverIp;
	private String apiServerIp;

	/**
	 * Default history server; setPlatformInfo replaces it for each known server type.
	 */
	private String historyServerIp = "http://history.example";

	private byte protocolVersion = 10;
	public String sdkVersion = "4.0.4";
	private String useragent = "";
	private String language = "";
	private String channel = "";
	private String provider = "";
	private String openId = "";
	private volatile NetworkType netWorkType = NetworkType.NONE;
	public static int UDP_WchatPort = 9090;
	public static int UDP_MediaPort = 5050;
	private DeviceInfo deviceInfo;
	private String otoken;
	/**
	 * Store fetched once at class load; its tagTimeList, messageQ and syncBlockingQ are shared by
	 * the retry and handshake logic below.
	 */
	private static WChatStore wChatStore = WChatStore.getWChatStore();
	private String refreshToken;

	/**
	 * Resets the static retry counter and creates the three-thread scheduler that runs the
	 * reconnect timers.
	 */
	private ManagerCenter() {
		retryConnectTimes = 0;
		scheduledTimer = Executors.newScheduledThreadPool(3);
	}

	public static ManagerCenter getInstance() {
		if (managerCenter == null) {
			managerCenter = new ManagerCenter();
		}
		return managerCenter;
	}

	String getUsernamePassword() {
		return usernameAndPassword;
	}

	/**
	 * Encrypts the "username:password" string with RsaTool; getAuthHeader returns this encrypted
	 * value for the Basic auth types, and a failure is rethrown with code 604.
	 */
	public void setUsernamePassword(String username, String password)
			throws WChatException {
		try {
			this.usernameAndPassword = RsaTool
					.encryptPassword(username + ":" + password);
		} catch (WChatException e) {
			throw new WChatException(e.getMessage(), e, 604);
		}

	}

	/******************************************************************************
	 * 重连处理机制
	 * */
	protected static int retryConnectTimes = 0; // 重连尝试次数
	/**
	 * Key under which the one pending reconnect timer is stored in tagTimeList.
	 */
	protected static String retryConnectMsgid = "retry_msg_01"; // 重连定时任务的id

	public void reSetRetryCon() {
		retryConnectTimes = 0;
	}

	public void reConnectLater() {
		boolean RetryConnectOn = false;
		// Java precedence reads this as (!authed && !isBackground) || no scheduler || connected. A
		// retry is scheduled only when the client is disconnected, the scheduler exists, and the
		// session was authed or the app is in the background.
		if (!isAuthed() && !isBackground || scheduledTimer == null
				|| isConnected()) {
			RetryConnectOn = false;
			if (DebugConfig.DEBUG)
				System.out
						.println(Thread.currentThread().getName()
								+ "不重连。。。"
								+ isAuthed()
								+ isConnected()
								+ managerCenter
										.getNetworkType().toString());
		} else {
			RetryConnectOn = true;
		}

		if (RetryConnectOn) {
			// If a retry is already queued, this call is dropped, so repeated failures never stack
			// timers.
			if (wChatStore.tagTimeList.containsKey(retryConnectMsgid)) {
				if (DebugConfig.DEBUG)
					System.out.println(Thread.currentThread().getName()
							+ " reConnect had the one timer in queue.");
				return;
			}
			int timeout = 1;
			// 递增机制
			switch (retryConnectTimes) {
			case 0:
				timeout = 1;
				break;
			case 1:
				timeout = 3;
				break;
			case 2:
				timeout = 8;
				break;
			case 3:
				timeout = 15;
				break;
			default:
				timeout = 30;
				break;
			}
			// The counter only goes back to zero through reSetRetryCon, after a successful connect
			// or re-auth.
			retryConnectTimes++;
			// 重置当前 chat store 的资源。

			if(wChatStore != null ) 
				wChatStore.resetCurrentResources();
			
			if (DebugConfig.DEBUG)
				System.out.println(Thread.currentThread().getName()
						+ "reConnect with time : " + timeout);

			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					// The tag is removed first so that the reConnectLater call made from inside
					// this task is not rejected by the duplicate check.
					wChatStore.tagTimeList.remove(retryConnectMsgid);

					// When the session is not authed, the task does nothing, so a retry scheduled
					// only because of isBackground does not reconnect here.
					if (isAuthed()) {
						// 重新连接
						if (managerCenter.startConnection(true)) {
							reSetRetryCon();
						} else {
							// 有网络可用时继续重连。
							NetworkInfo netInfo = NetworkUtil
									.getNetworkInfo(mContext);
							// The retry chain continues only while the device reports a connected
							// network; otherwise it stops here.
							if (netInfo != null && netInfo.isConnected()) {
								reConnectLater();
							}
						}

					}
				}
			};

			ScheduledFuture<?> taskTimer = scheduledTimer.schedule(task,
					timeout, TimeUnit.SECONDS);
			// Storing the future under the tag is what makes the containsKey check above suppress
			// duplicates until the task runs.
			wChatStore.tagTimeList.put(retryConnectMsgid, taskTimer);

		}
	}

	/**
	 * Synchronized with stopConnection so two threads cannot open the connection at once. The
	 * return value is the connected flag after any re-auth, which can be false again if the
	 * handshake timed out.
	 */
	public synchronized boolean startConnection(boolean isRetry) {
		// ----判断网络连接状态----
		if (isConnected()) {
			if (DebugConfig.DEBUG)
				System.out.println("网络正在运行！");
			return connected;
		} else {
			NetworkInfo netInfo = NetworkUtil.getNetworkInfo(mContext);
			// With no device network, the type is set to NETLESS and no port is tried.
			if (netInfo != null && netInfo.isConnected()) {
				managerCenter.setNetworkType(NetworkUtil
						.getNetworkTypeName(netInfo));

				if (DebugConfig.DEBUG)
					System.out.println("开始连接");
				boolean netStart = start(getServerIp());

				if (netStart) {
					if (DebugConfig.DEBUG)
						System.out
								.println(Thread.currentThread().getName()
										+ "网络连接启动成功！停止端口轮询");
					WeimiNotice serverNotice = new WeimiNotice(
							NoticeType.logging,
							Thread.currentThread().getName()
									+ "停止端口轮询 startConnection()=="
									+ isConnected(), "");
					NotifyCenter.clientNotifyChannel.add(serverNotice);
				}
				setConnected(netStart);

				// Re-auth runs after a fresh connect when the session was already authed, or on a
				// retry in the background when an auth credential exists.
				if (isConnected()
						&& ((isRetry && getAuthHeader() != null && isBackground) || isAuthed())) {
					// 重连鉴权
					if (DebugConfig.DEBUG)
						System.out.println("重连成功，开始重新认证。。。");
					reSetRetryCon();

					// 200 resets the store's connection state and fetches unread items. 400
					// (handshake timeout) marks the link disconnected. 401, 402 and 403 leave
					// connected set.
					switch (reAuthWChat()) {
					case 200:
						wChatStore.resetConnectionState();
						WChatUtil.getUnreadItem();
						break;
					case 400:
						netStart = false;
						setConnected(netStart);
						break;

					default:
						break;
					}
				} else {
					if (DebugConfig.DEBUG)
						System.out.println(isConnected() + " " + (getAuthHeader()
								!= null));
				}

				return connected;
			} else {
				managerCenter.setNetworkType(NetworkType.NETLESS);
				return false;
			}
		}
	}

	/**
	 * Port 9090 is tried first; only on WIFI are 8080 and then 443 tried as fallbacks, and other
	 * network types get just 9090.
	 */
	boolean start(String serverIp) {

		if (HttpUtil.start(new InetSocketAddress(serverIp, 9090)))
		{
			return true;
		} else {
			if (getNetworkType().equals(NetworkType.WIFI)) {
				if (HttpUtil.start(new InetSocketAddress(serverIp,
						8080)))
				{
					return true;
				} else if (HttpUtil.start(new InetSocketAddress(serverIp,
						443)))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 重新鉴权。
	 */
	public int reAuthWChat() {

		// The handshake carries callback id "3", which the reply loop below matches on.
		byte[] entity = WeimiUtil.generateRequestEntityHandshake("3");
		MessageEntity messageEntity = new MessageEntity(entity);
		if (DebugConfig.DEBUG)
			System.out.println("reAuthWChat BasicHandShake ");
		WeimiNotice handshakeNotice = new WeimiNotice(NoticeType.logging,
				Thread.currentThread().getName() + "reAuthWChat BasicHandShake ", "");
		NotifyCenter.clientNotifyChannel.add(handshakeNotice);
		// 403 is returned when the loop never runs because the link is down, or when the wait is
		// interrupted.
		int result = 403;
		try {
			// 防止未处理的答复在queue中。
			wChatStore.syncBlockingQ.clear();
			wChatStore.messageQ.put(messageEntity);

			WeimiNotice queuedNotice = new WeimiNotice(NoticeType.logging,
					Thread.currentThread().getName() + "reAuthWChat messageQ.put 成功 ", "");
			NotifyCenter.clientNotifyChannel.add(queuedNotice);
			// Each pass waits up to 30 s for one reply. A 200 reply with another callback id
			// starts another wait instead of ending the loop.
			while (isConnected()) {
				Weimi.WeimiPacket response = wChatStore.syncBlockingQ.poll(
						30L, TimeUnit.SECONDS);

				if (response == null) {
					if (DebugConfig.DEBUG)
						System.out.println("reAuthWChat processing timeout.");
					WeimiNotice timeoutNotice = new WeimiNotice(NoticeType.logging,
							Thread.currentThread().getName()
									+ "reAuthWChat processing timeout.", "");
					NotifyCenter.clientNotifyChannel.add(timeoutNotice);

					 // A timeout yields 400, which startConnection treats as a lost connection.
					 result = 400;
					 break;
						
				} else if (response.getCode() == 200) {
					String callbackId = response.getCallbackId();
					WeimiNotice callbackNotice = new WeimiNotice(NoticeType.logging,
							"CallBackId=====" + callbackId, "");
					NotifyCenter.clientNotifyChannel.add(callbackNotice);
					if (callbackId != null && "3".equals(callbackId)) {
						if (response.getContent() != null)// 获取信息判断
						{
							try {
								String jsonstr = response.getContent()
										.toStringUtf8();
								if (jsonstr.length() > 0) {
									JSONObject jsonObj = new JSONObject(
											jsonstr);
									if (jsonObj.has("handshakeCode")) {
										int code = jsonObj
												.getInt("handshakeCode");
										// handshakeCode 600 sends a system notice (type 2, from
										// "system") carrying the server's content and returns 402.
										// This break leaves the while loop before the reconnected
										// notice and token update.
										if (600 == code) {
											String content = jsonObj
													.getString("content");
											String noticeJson = "{\"type\":"
													+ 2
													+ ", \"from\":\""
													+ "system"
													+ "\", \"content\":"
													+ JSONObject.quote(content) + ", \"to\":\""
													+ response.getUid() + "\"}";
											WeimiNotice serverNotice = new WeimiNotice(
													NoticeType.notice, noticeJson,
													"");
											NotifyCenter.clientNotifyChannel
													.add(serverNotice);
											result = 402;
											break;
										}
										
									}
								} 
							} catch (Exception e) {
								WeimiNotice serverNotice = new WeimiNotice(
										NoticeType.logging,
										Thread.currentThread().getName()
												+ "=====" + e.getMessage(), "");
								NotifyCenter.clientNotifyChannel
										.add(serverNotice);
								e.printStackTrace();
							}

						}

                        WeimiNotice serverNotice = new WeimiNotice(
                                NoticeType.reconnected, "", "");
                        NotifyCenter.clientNotifyChannel.add(serverNotice);
                        if (DebugConfig.DEBUG)
                            System.out
                                    .println("重新认证成功 ，reconnected");
                        WeimiNotice successNotice = new WeimiNotice(
                                NoticeType.logging,
                                "重新认证成功 reAuthWChat processing successfully",
                                "");
                        NotifyCenter.clientNotifyChannel.add(successNotice);
                        // The reply text becomes the new token, which getAuthHeader sends for
                        // MAuth.
                        setToken(response.getText());
						result = 200;
						break;
					

					}
				} else if (response.getCode() != 200) {
					if (DebugConfig.DEBUG)
						System.out.println("reAuthWChat processing not 200 ok.");
					WeimiNotice failNotice = new WeimiNotice(NoticeType.logging,
							"reAuthWChat processing not 200 ok.", "");
					NotifyCenter.clientNotifyChannel.add(failNotice);
					WeimiNotice serverNotice = new WeimiNotice(
							NoticeType.authLapse, null, null);
					NotifyCenter.clientNotifyChannel.add(serverNotice);
					result = 401;
					break;
					
				}
				 
			}
		} catch (InterruptedException e) {
			WeimiNotice serverNotice = new WeimiNotice(NoticeType.logging,
					Thread.currentThread().getName() + "====重新认证被中断"
							+ e.getMessage() + e.getCause(), "");
			NotifyCenter.clientNotifyChannel.add(serverNotice);
			e.printStackTrace();

		}
		return result;
	}

	public synchronized void stopConnection() {
		HttpUtil.stop();
	}

	/**
	 * Stops the connection and drops the encrypted username and password; token and otoken are
	 * kept.
	 */
	public void clear() {
		if (DebugConfig.DEBUG)
			System.out.println("Clear managerCenter information");
		HttpUtil.stop();
		usernameAndPassword = null;

	}
	
	

	/**
	 * Read by reConnectLater and startConnection to allow reconnects for a session that is in the
	 * background.
	 */
	public boolean isBackground = false;
	public ScheduledExecutorService scheduledTimer;
	public boolean MediaEnable = false;
	public boolean CountlyEnable = false;
	public static int sdk_type = 0;


	public String getServerIp() {
		return this.serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public NetworkType getNetworkType() {
		return netWorkType;
	}

	public void setNetworkType(NetworkType type) {
		this.netWorkType = type;
	}

	public int getSliceSize() {
		return sliceSize;
	}

	public void setSliceSize(int sliceSize) {
		this.sliceSize = sliceSize;
	}

	public int getMetaMaxLength() {
		return metaMaxLength;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void checkDeviceInfo() throws WChatException {
		if (deviceInfo == null)
			throw new WChatException("请先设置设备信息", 603);
	}

	/**
	 * deviceType must pass the string check, and the caller's udid is always overwritten with the
	 * OpenUDID.
	 */
	public void setDeviceInfo(DeviceInfo deviceInfo) throws WChatException {
		checkDeviceInfo(deviceInfo);
		deviceInfo.udid = OpenUDIDManager.getOpenUDID();
		this.deviceInfo = deviceInfo;
	}

	public void setPlatformInfo(String appVersion, ServerType serverType,
			String lang, String channel, String clientId)
			throws WChatException {

		if (clientId == null)
			throw new WChatException("请设置ClientId", 603);
		this.clientId = clientId;

		// Builds sdkVersion-appVersion-udid-deviceType-channel. For example, "4.0.4", "2.1" and
		// channel "store" give "4.0.4-2.1-<udid>-<deviceType>-store". Hyphens in deviceType become
		// spaces so the dash-separated fields stay distinct, and deviceInfo must already be set.
		this.useragent = sdkVersion
                + "-"
                + appVersion
                + "-"
                + deviceInfo.udid
                + "-"
                + deviceInfo.deviceType.replace("-", " ")
                + "-"
                + channel;
		this.language = lang;
		this.channel = channel;
		// Each known server type sets the long-connection server, the API URL and the history
		// server, turns DEBUG on, and configures Countly when enabled. Any other type keeps the
		// previous addresses.
		switch (serverType) {
		case weimiPlatform:
			setServerIp(WeimiInfo.serverIpLong);
			DebugConfig.DEBUG = true;
			apiServerIp = WeimiInfo.serverIpShort;

			historyServerIp = WeimiInfo.historyServerIp;
			if (CountlyEnable)
				Countly.sharedInstance().setConfig(
						WeimiInfo.countlyServerURL, clientId);
			break;
		case weimiTestPlatform:
			setServerIp(WeimiInfo.testServerIpLong);
			DebugConfig.DEBUG = true;
			apiServerIp = WeimiInfo.testServerIpShort;
			historyServerIp = WeimiInfo.testHistoryServerIp;
			if (CountlyEnable)
				Countly.sharedInstance().setConfig(
						WeimiInfo.testCountlyServerURL, clientId);
			break;
		case weimiDevPlatform:
			setServerIp(WeimiInfo.devtServerIpLong);
			DebugConfig.DEBUG = true;
			apiServerIp = WeimiInfo.devServerIpShort;
			historyServerIp = "http://test.history.example";
			if (CountlyEnable)
				Countly.sharedInstance().setConfig(
						WeimiInfo.testCountlyServerURL, clientId);
			break;
		default:
			break;
		}

	}

	public String getHistoryServerIp() {
		return historyServerIp;
	}

	public String getUrl() {
		return this.apiServerIp;
	}

	public String getUseragent() {
		return useragent;
	}

	public String getLanguage() {
		return language;
	}

	public String getChannel() {
		return channel;
	}

	private void checkDeviceInfo(DeviceInfo deviceInfo) throws WChatException {
		CheckUtil.StringCheck(deviceInfo.deviceType, "deviceType");
	}

	public byte getProtocolVersion() {
		return protocolVersion;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	String getOtoken() {
		return otoken;
	}

	/**
	 * The OAuth token is encrypted the same way as the password and returned by getAuthHeader for
	 * the OAuth types.
	 */
	public void setOtoken(String otokenEncode) throws WChatException {
		try {
			this.otoken = RsaTool.encryptPassword(otokenEncode);
		} catch (WChatException e) {
			throw new WChatException(e.getMessage(), e, 604);
		}
	}

	/**
	 * Chooses the credential by authType prefix: MAuth gives the token, the Basic variants the
	 * encrypted user:password, and the OAuth variants the encrypted otoken. A null or unknown type
	 * gives null.
	 */
	public String getAuthHeader() {
		String authHeader = null;
		if (authType != null) {
			if (authType.startsWith("MAuth")) {
				authHeader = getToken();
			} else if (authType.startsWith("Basic")
					|| authType.startsWith("MBasic")
					|| authType.startsWith("WBasic")
					|| authType.startsWith("MWBasic")) {
				authHeader = getUsernamePassword();
			} else if (authType.startsWith("OAuth")
					|| authType.startsWith("MOAuth")
					|| authType.startsWith("WOAuth")
					|| authType.startsWith("MWOAuth")) {
				authHeader = getOtoken();
			}
		}
		return authHeader;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;

	}

	/**
	 * A refresh token is returned only for the OAuth auth types; for any other type it is null, so
	 * getHandshakeReq omits the header.
	 */
	public String getRefreshToken() {
		String refreshToken = null;
		if (authType != null) {
			if (authType.startsWith("OAuth") || authType.startsWith("MOAuth")
					|| authType.startsWith("WOAuth")
					|| authType.startsWith("MWOAuth")) {
				refreshToken = this.refreshToken;
			}
		}
		return refreshToken;
	}

	/**
	 * This boolean flag is separate from getAuthHeader, which returns the credential string.
	 */
	public boolean isAuthHeader() {
		return authHeader;
	}

	public void setAuthHeader(boolean authHeader) {
		this.authHeader = authHeader;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		ManagerCenter.connected = connected;
	}

	public boolean isAuthed() {
		return authed;
	}

	public void setAuthed(boolean authed) {
		ManagerCenter.authed = authed;
	}

	public int getNetType() {
		return netType;
	}

	public void setNetType(int netType) {
		this.netType = netType;
	}

	public boolean isOauth() {
		return isOauth;
	}

	public void setOauth(boolean isOauth) {
		this.isOauth = isOauth;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	public Context getContext() {
		return this.mContext;
	}

	/**
	 * The authorization header is "<authType> <credential>", for example "Basic <encrypted
	 * user:password>". It is added only when both parts exist; the other headers are added only
	 * when their values are present.
	 */
	protected Weimi.HttpReq.Builder getHandshakeReq() {
		Weimi.HttpReq.Builder request = Weimi.HttpReq.newBuilder();
		if (getAuthType() != null)
			if (getAuthHeader() != null)
				request.addHeaders(Weimi.Attribute
						.newBuilder()
						.setName(ByteString.copyFromUtf8("authorization"))
						.setValue(
								ByteString.copyFromUtf8(getAuthType() + " "
										+ getAuthHeader())));
		if (getUseragent() != null)
			request.addHeaders(Weimi.Attribute.newBuilder()
					.setName(ByteString.copyFromUtf8("X-WVersion"))
					.setValue(ByteString.copyFromUtf8(getUseragent())));
		if (getLanguage() != null)
			request.addHeaders(Weimi.Attribute.newBuilder()
					.setName(ByteString.copyFromUtf8("Accept-Language"))
					.setValue(ByteString.copyFromUtf8(getLanguage())));
		if (getRefreshToken() != null)
			request.addHeaders(Weimi.Attribute.newBuilder()
					.setName(ByteString.copyFromUtf8("Refresh-Token"))
					.setValue(ByteString.copyFromUtf8(getRefreshToken())));

		if (clientId != null)
			request.addHeaders(Weimi.Attribute.newBuilder()
					.setName(ByteString.copyFromUtf8("X-Client-ID"))
					.setValue(ByteString.copyFromUtf8(clientId)));
		if (!TextUtils.isEmpty(getOpenId())) {
			request.addHeaders(Weimi.Attribute.newBuilder()
					.setName(ByteString.copyFromUtf8("openId"))
					.setValue(ByteString.copyFromUtf8(getOpenId())));
		}

		// When no provider is set, X-Provider defaults to "weimi", so the header is always sent.
		if (!TextUtils.isEmpty(getProvider())) {
			request.addHeaders(Weimi.Attribute.newBuilder()
					.setName(ByteString.copyFromUtf8("X-Provider"))
					.setValue(ByteString.copyFromUtf8(provider)));
		} else {
			request.addHeaders(Weimi.Attribute.newBuilder()
					.setName(ByteString.copyFromUtf8("X-Provider"))
					.setValue(ByteString.copyFromUtf8("weimi")));
		}

		return request;
	}

	
}
