/*
 * Holds one client's credentials, device and platform settings and connection flags, and drives
 * connecting and re-authenticating over the HttpUtil transport. startConnection either connects on
 * the calling thread and then re-authenticates, or, on retry, claims the connecting flag through
 * connectStart and lets an asynchronous callback record the result and re-authenticate.
 * reAuthWChat puts a handshake built by WeimiUtil on the shared WChatStore message queue and waits
 * on its sync queue for the reply, mapping the outcome to a status code. getHandshakeReq assembles
 * the handshake headers from the auth type, the encrypted credentials or tokens, the user agent,
 * the language, the client id and the provider. setDeviceInfo must come before setPlatformInfo,
 * because the latter reads the device's udid and type.
 */
package com.zalvilix.wchat.util;

import com.zalvilix.wchat.BasicImpl;
import com.zalvilix.wchat.ServerType;
import com.zalvilix.wchat.WeimiInfo;
import com.zalvilix.wchat.countly.Countly;
import com.zalvilix.wchat.message.NetworkType;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;
import com.google.protobuf.ByteString;
import com.zalvilix.wchat.protocol.Weimi;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import matrix.sdk.util.Context;

import org.json.JSONObject;

/**
 * 描述：通过用户名密码等信息创建的管理中心
 */
public class ManagerCenter {
    /**
     * Shared store: messageQ receives outgoing entities, and syncBlockingQ delivers the handshake
     * replies that reAuthWChat waits for.
     */
    private final WChatStore wChatStore;

    /**
     * Set only by setUsernamePassword through RsaTool and cleared by clear; it is sent as the
     * credential for Basic-family auth types.
     */
    private String usernameAndPassword;//加密后的 username + ":" + password
    private String uid;
    /**
     * Volatile because reAuthWChat stores the handshake reply text here, possibly from the connect
     * callback's thread; MAuth auth types send it as the credential.
     */
    private volatile String token;
    /**
     * RSA-encrypted copy of the value given to setOtoken, used as the credential for OAuth-family
     * types; accessToken keeps the plain value.
     */
    private String otoken;
    private String accessToken;
    private String refreshToken;
    private String authType;
    /**
     * Plain flag behind isAuthHeader and setAuthHeader; it has no link to getAuthHeader(), which
     * computes the credential string.
     */
    private boolean authHeader = false;
    private boolean isOauth = false;
    /**
     * Read by reAuthConnection: once true, every successful connect is followed by a new
     * handshake.
     */
    private volatile boolean authed = false;
    /**
     * Both connection flags are read and written only through synchronized methods; connectStart
     * sets connecting, and every setConnected call clears it.
     */
    private boolean connected = false;
    private boolean connecting = false;
    /**
     * Starts at 0 and is compared with a caller's value by checkChannel.
     */
    private int channelHash = 0;
    private int netType = 100;

    /**
     * 50 * 1024 = 51,200 bytes by default; setSliceSize can replace it.
     */
    private int sliceSize = 50 * 1024;//byte
    private int metaMaxLength = CheckUtil.META_MAX_LENGTH;//byte

    public int push_port = 7080;

    private String serverIp;
    private String apiServerIp;
    private String historyServerIp = null;

    private byte protocolVersion = 10;//协议的版本

    private DeviceInfo deviceInfo;

    /**
     * Forms the first dash-separated part of the X-WVersion user agent built in setPlatformInfo.
     */
    public String sdkVersion = "4.0.0";
    private String useragent = "";//header中的X-WVersion
    private String language = "";//header中的Accept-Language
    /**
     * Volatile so a value written by startConnection is visible to readers on other threads.
     */
    private volatile NetworkType netWorkType = NetworkType.NONE;

    public static int UDP_WchatPort = 9090;//微密通信端口
    public static int UDP_MediaPort = 5050;//语音通信端口

    private Context mContext;

    public String clientId;//X-Client-ID
    private String provider; //X-Provider

    /**
    智能重连接次数
    */
    protected static int retryConnectTimes = 0;
    /**
     * 重连接的消息ID
     */
    protected static String retryConnectMsgid = "retry_msg_01";

    //定时收取线程池
    public static ScheduledExecutorService scheduledTimer = Executors.newScheduledThreadPool(3);

    //app是否在后台
    public boolean isBackground = false;
    //是否支持Media
    public boolean MediaEnable = false;
    //是否支持 Countly
    public boolean CountlyEnable = false;

    //sdk命令类型
    public static int sdk_type = 0;

    /**
     * Transport built in the constructor with this instance and the store; startConnection,
     * stopConnection and clear all act on it.
     */
    private HttpUtil httpUtil;

    /**
     * 管理中心，将用户信息存储，包括username & password
     */
    public ManagerCenter(WChatStore wChatStore){
        this.wChatStore = wChatStore;
        // The retry counter is static, so constructing any center zeroes the count shared by all
        // of them.
        retryConnectTimes = 0;
        httpUtil = new HttpUtil(this, wChatStore);
    }

    public WChatStore getWChatStore(){
        return wChatStore;
    }


    /**
     * Forwards the receive and send thread counts to HttpUtil's static initialisation.
     */
    public static void init(int recvThreadCount, int sendThreadCount){
        HttpUtil.init(recvThreadCount, sendThreadCount);

    }

    /**
     * Stops the shared heartbeat timer, HttpUtil and the timer pool globally, not only this
     * instance's connection.
     */
    public static void stopAll(){
        BasicImpl.heartBeatManager.stopTimer();
        HttpUtil.exit();
        // The pool is created once, in a static initializer, so after shutdownNow any later
        // scheduling on it is rejected.
        scheduledTimer.shutdownNow();
    }



    /***
     * @return String
     * @explain 返回username:password组合对象.
     */
    String getUsernamePassword(){
        return this.usernameAndPassword;
    }

    /***
     * 保存用户名和密码.
     * @param username
     * @param password
     * @throws WChatException
     */
    public void setUsernamePassword(String username, String password) throws WChatException {
        try {
            // The pair is joined with a colon before encryption, e.g. "user" and "pass" become
            // "user:pass"; an encryption failure is rethrown with code 604.
            usernameAndPassword = RsaTool.encryptPassword(username + ":" + password);
        }catch (WChatException e){
            throw new WChatException(e.getMessage(), e, 604);
        }
    }
    
    /**
    重置重连接次数
    */
    public void reSetRetryCon(){
        retryConnectTimes=0;
    }

    /**
     * Returns true at once when already connected. With isRetry false it connects on the calling
     * thread, records the result and calls reAuthConnection. With isRetry true it always returns
     * false: either connectStart finds an attempt pending, or the connect runs asynchronously and
     * its callback sets the state and re-authenticates.
     */
    public synchronized boolean startConnection(boolean isRetry) {

        if (isConnected()) {
            if (DebugConfig.DEBUG) System.out.println(getUid() + " 网络正在运行！");
            return this.connected;
        }
        // NetworkUtil reports WIFI for every context, so this always stores WIFI.
        setNetworkType(NetworkUtil.getNetworkTypeName(NetworkUtil.getNetworkInfo(mContext)));

        if (isRetry) {
            // connectStart claims the connecting flag, so a second retry while one is pending
            // returns false here.
            if (!connectStart()) {
                if (DebugConfig.INFO) System.out.println(getUid() + " 网络断开，需要重连！");
                return false;
            }

            if (DebugConfig.DEBUG) System.out.println(getUid() + " 网络断开，需要重连！");

            // The callback may run after this method has returned; setConnected clears the
            // connecting flag whether the attempt succeeded or not.
            httpUtil.start(new InetSocketAddress(getServerIp(), WeimiInfo.serverPortLong), new HttpUtil.ConnectCallback() {
                @Override
                public void onFinished(boolean connected) {
                    setConnected(connected);
                    if (connected) {
                        if (DebugConfig.DEBUG) System.out.println("重连成功");
                        WeimiNotice notice = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() +"停止端口轮询 startConnection()==" + isConnected(), "");
                        NotifyCenter.clientNotifyChannel.add(notice);
                        // Passing false means re-authentication here happens only if isAuthed() is
                        // already true.
                        reAuthConnection(false);
                    }
                }
            });

            return false;

        } else {
            if (DebugConfig.DEBUG) System.out.println("开始连接");

            boolean newConnected = start(getServerIp());

            if (newConnected) {
                if (DebugConfig.DEBUG) System.out.println("网络连接启动成功！停止端口轮询");
                WeimiNotice notice = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() +"停止端口轮询 startConnection()==" + isConnected(), "");
                NotifyCenter.clientNotifyChannel.add(notice);
            }
            // Runs even on failure, so connecting is reset before reAuthConnection reads
            // isConnected.
            setConnected(newConnected);
            // isRetry is always false on this branch, so re-authentication again depends on
            // isAuthed() alone.
            reAuthConnection(isRetry);
        }
        return connected;
    }

    /**
     * Runs the handshake only when connected and either the session was already authenticated or,
     * on a retry while in the background, a credential exists. Code 200 resets the store's
     * connection state and fetches unread items, and 400 (a reply timeout) marks the connection
     * down. 401, 402 and 403 leave the state unchanged.
     */
    private void reAuthConnection(boolean isRetry) {
        if (isConnected()&&((isRetry && this.isBackground && getAuthHeader()!=null)||isAuthed())){
            if (DebugConfig.DEBUG) System.out.println("重连成功，开始重新认证。。。");
            // Zeroes the static retry counter before the handshake starts.
            reSetRetryCon();

            int respCode = reAuthWChat();

            switch (respCode){
                case 200 : {
                    wChatStore.resetConnectionState();

                    // 获取未读消息
                    new WChatUtil(this, wChatStore).getUnreadItem();
                    break;
                }
                case 400 : {
                    setConnected(false);
                    break;
                }
                default:
                    break;
            }
        }else {
            if (DebugConfig.DEBUG) System.out.println( isConnected()+" "+(getAuthHeader()!=null));
        }
    }

    /**
     * Synchronous connect to the given host on the long-connection port; it returns HttpUtil's
     * result unchanged.
     */
    boolean start(String address) {
        if (httpUtil.start(new InetSocketAddress(address, WeimiInfo.serverPortLong))) {
            return true;
        }else{
            return false;
        }
    }



    /**
     * Queues a handshake tagged with callback id "3" and waits on syncBlockingQ for its reply. It
     * returns 200 for a 200 packet tagged "3", storing the packet's text as the token, and 400
     * when 30 seconds pass with no packet. A non-200 packet gives 401 and also posts authLapse,
     * and handshakeCode 600 in the reply gives 402. It returns 403 if the connection is down or
     * drops, or the wait is interrupted. Packets with other callback ids are skipped and the wait
     * repeats.
     */
    public int reAuthWChat() {
        byte[] entity = WeimiUtil.generateRequestEntityHandshake(this, "3");
        MessageEntity messageEntity = new MessageEntity(entity);
        if (DebugConfig.DEBUG) System.out.println("reAuthWChat BasicHandShake ");
        WeimiNotice notice = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() +"reAuthWChat BasicHandShake ", "");
        NotifyCenter.clientNotifyChannel.add(notice);

        // Default kept when the loop never runs, when the connection drops between polls, or when
        // the wait is interrupted.
        int result = 403;
        try {
            // Clearing before the request is queued stops stale packets left from earlier
            // exchanges from being read as this handshake's reply.
            wChatStore.syncBlockingQ.clear();
            wChatStore.messageQ.put(messageEntity);
            notice = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() +"reAuthWChat messageQ.put 成功 ", "");
            NotifyCenter.clientNotifyChannel.add(notice);
            // Re-checked after every poll; a 200 packet with another callback id loops back here.
            while (isConnected()) {

                // Each poll waits up to 30 seconds.
                Weimi.WeimiPacket weimiPacket = wChatStore.syncBlockingQ.poll(30, TimeUnit.SECONDS);

                if (null == weimiPacket) {
                    if (DebugConfig.DEBUG) System.out.println("reAuthWChat processing timeout.");
                    notice = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() +"reAuthWChat processing timeout.", "");
                    NotifyCenter.clientNotifyChannel.add(notice);
                    result = 400;
                    break;
                } else if (weimiPacket.getCode() != 200) {
                    if (DebugConfig.DEBUG) System.out.println("reAuthWChat processing not 200 ok.");
                    notice = new WeimiNotice(NoticeType.logging, "reAuthWChat processing not 200 ok.", "");
                    NotifyCenter.clientNotifyChannel.add(notice);
                    WeimiNotice notice1 = new WeimiNotice(NoticeType.authLapse, null, null);
                    NotifyCenter.clientNotifyChannel.add(notice1);
                    result = 401;
                    break;
                }
                else {
                    String callbackId = weimiPacket.getCallbackId();
                    notice = new WeimiNotice(NoticeType.logging, "CallBackId=====" + callbackId, "");
                    NotifyCenter.clientNotifyChannel.add(notice);
                    // Only a reply tagged "3", the id passed to generateRequestEntityHandshake
                    // above, ends the wait successfully.
                    if ("3".equals(callbackId)) {
                        //处理600异常
                        if (null != weimiPacket.getContent()) {
                            try {
                                String jsonstr = weimiPacket.getContent().toStringUtf8();
                                if (jsonstr.length() > 0) {
                                    JSONObject jsonObj = new JSONObject(jsonstr);
                                    // A handshakeCode of 600 turns the server's content into a
                                    // system notice of type 2 addressed to the packet's uid, and
                                    // returns 402 without posting reconnected or changing the
                                    // token.
                                    if (jsonObj.has("handshakeCode") && 600 == jsonObj.getInt("handshakeCode")) {
                                        String content = jsonObj.getString("content");
                                        // JSONObject.quote escapes the content and wraps it in
                                        // quotes, so the hand-built JSON stays valid whatever text
                                        // the server sends.
                                        String data = "{\"type\":2, " + "\"from\":\"system\", \"content\":" + JSONObject.quote(content) + ", \"to\":\"" + weimiPacket.getUid() + "\"}";
                                        notice = new WeimiNotice(NoticeType.notice, data, "");
                                        NotifyCenter.clientNotifyChannel.add(notice);
                                        result = 402;
                                        return result;
                                    }
                                }
                            } catch (Exception e) {
                                notice = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() +"=====" + e.getMessage(), "");
                                NotifyCenter.clientNotifyChannel.add(notice);
                                e.printStackTrace();
                            }
                        }

                        notice = new WeimiNotice(NoticeType.reconnected, "", "");
                        NotifyCenter.clientNotifyChannel.add(notice);

                        if (DebugConfig.DEBUG) System.out.println("重新认证成功 ，reconnected");
                        notice = new WeimiNotice(NoticeType.logging, "重新认证成功 reAuthWChat processing successfully", "");
                        NotifyCenter.clientNotifyChannel.add(notice);
                        // The reply's text becomes the new token, which MAuth-type credentials
                        // send on the next handshake.
                        setToken(weimiPacket.getText());
                        result = 200;
                        break;
                    }
                }
            }

        } catch (InterruptedException e) {
            // The interrupt is logged, and the method returns the default 403.
            notice = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() +"====重新认证被中断" + e.getMessage() + e.getCause(), "");
            NotifyCenter.clientNotifyChannel.add(notice);
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Synchronized like startConnection, so it cannot run while another thread is inside
     * startConnection.
     */
    public synchronized void stopConnection() {
        httpUtil.stop();
    }

    /***
     * 内部数据清理
     */
    public void clear() {
        if(DebugConfig.DEBUG) System.out.println("Clear managerCenter information");
        httpUtil.stop();
        usernameAndPassword = null;
        deviceInfo = null;
    }

    public String getServerIp(){
        return this.serverIp;
    }
    public void setServerIp(String serverIp){
        this.serverIp = serverIp;
    }

    public NetworkType getNetworkType(){
        return this.netWorkType;
    }
    public void setNetworkType(NetworkType netWorkType){
        this.netWorkType = netWorkType;
    }



    public int getSliceSize(){
        return this.sliceSize;
    }
    public void setSliceSize(int sliceSize){
        this.sliceSize = sliceSize;
    }

    public int getMetaMaxLength(){
        return this.metaMaxLength;
    }

    public String getUid()
    {
        return this.uid;
    }

    public String getAccessToken(){
        return this.accessToken;
    }

    public void setUid(String uid){
        this.uid = uid;
    }

    public String getToken() {
        return this.token;
    }
    public void setToken(String token) {
        if(DebugConfig.DEBUG) System.out.println("setToken : " + token);

        this.token = token;
    }

    /**
     * Public guard that raises code 603 when no device info has been set; the private overload
     * below instead validates a new value.
     */
    public void checkDeviceInfo() throws WChatException {
        if (null == deviceInfo){
            throw new WChatException("请先设置设备信息", 603);
        }
    }


    /**
     * Validation runs before the assignment, so a rejected value leaves the previous device info
     * in place.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) throws WChatException {
        checkDeviceInfo(deviceInfo);
        this.deviceInfo = deviceInfo;
    }

    public String getUdid() {
        return deviceInfo == null ? null : deviceInfo.udid;
    }

    /**
     * Builds the X-WVersion user agent from five dash-separated parts and picks the server
     * addresses for the platform. Dashes inside deviceType become spaces so the separators stay
     * unambiguous; for example SDK 4.0.0, client 2.1, udid u1, device "Pixel-7" and channel c give
     * "4.0.0-2.1-u1-Pixel 7-c". Any platform not matched by a case leaves the addresses unchanged.
     */
    public void setPlatformInfo(String clientVersion, ServerType platform, String lang, String channel, String clientId) throws WChatException {
        if (clientId == null) throw new WChatException("请设置ClientId", 603);
        this.clientId = clientId;
        useragent = sdkVersion + "-" + clientVersion+ "-" + deviceInfo.udid + "-" + deviceInfo.deviceType.replace("-", " ") + "-" + channel;
        language = lang;
        switch (platform){
            case weimiPlatform:{
                setServerIp(WeimiInfo.serverIpLong);
                apiServerIp = WeimiInfo.serverIpShort;
                historyServerIp = WeimiInfo.historyServerIp;
                // Analytics are configured only if CountlyEnable was set before this call.
                if(CountlyEnable){
                    Countly.sharedInstance().setConfig(WeimiInfo.countlyServerURL, clientId);
                }
                break;
            }
            case weimiTestPlatform:{
                setServerIp(WeimiInfo.testServerIpLong);
                apiServerIp = WeimiInfo.testServerIpShort;
                historyServerIp = "http://test.history.example";
                if(CountlyEnable){
                    Countly.sharedInstance().setConfig(WeimiInfo.testCountlyServerURL, clientId);
                }
                break;
            }
            case weimiDevPlatform:{
                // The dev platform reuses the test long-connection host and the test analytics
                // address; only its API and history hosts differ.
                setServerIp(WeimiInfo.testServerIpLong);
                apiServerIp = WeimiInfo.devServerIpShort;
                historyServerIp = "http://dev.history.example";
                if(CountlyEnable){
                    Countly.sharedInstance().setConfig(WeimiInfo.testCountlyServerURL, clientId);
                }
                break;
            }
            default:break;
        }
    }

    public String getHistoryServerIp(){
        return this.historyServerIp;
    }

    public String getUrl(){
        return this.apiServerIp;
    }

    public String getUseragent(){
        // If the stored agent contains the REPLACE_UDID placeholder, its first occurrence is
        // replaced with the current udid and the result is saved, so later reads skip the work.
        if(useragent.contains("REPLACE_UDID")&&deviceInfo.udid!=null){
            useragent = useragent.replaceFirst("REPLACE_UDID", deviceInfo.udid);
        }
        return this.useragent;
    }

    public String getLanguage(){
        return this.language;
    }


    /**
     * Only deviceType is checked; the other fields are accepted as given.
     */
    private void checkDeviceInfo(DeviceInfo deviceInfo) throws WChatException {
        CheckUtil.StringCheck(deviceInfo.deviceType, "deviceType");
    }

    public byte getProtocolVersion(){
        return this.protocolVersion;
    }

    public String getAuthType(){
        return this.authType;
    }
    public void setAuthType(String authType){
        this.authType = authType;
    }

    public String getOtoken(){
        return this.otoken;
    }
    /**
     * 设置otoken值. 若authType不为OAuth，请勿调用
     * @param otokenEncode
     */
    public void setOtoken(String otokenEncode) throws WChatException {
        try {
            // The plain value is kept as accessToken and the RSA-encrypted copy becomes otoken.
            // Because accessToken is assigned first, it changes even when encryption fails with
            // 604.
            this.accessToken = otokenEncode;
            this.otoken = RsaTool.encryptPassword(otokenEncode);
        }catch (WChatException e){
            throw new WChatException(e.getMessage(), e, 604);
        }
    }


    /**
     * Chooses the credential by auth-type prefix: MAuth gives the token, the four Basic variants
     * the encrypted username:password, and the four OAuth variants the encrypted otoken. A null
     * type or any other prefix gives null; for example "MBasic" returns usernameAndPassword.
     */
    public String getAuthHeader(){
        String authHeader = null;

        if (authType != null) {
            if (authType.startsWith("MAuth")) authHeader = getToken();
            else if (authType.startsWith("Basic") || authType.startsWith("MBasic") || authType.startsWith("WBasic") || authType.startsWith("MWBasic")) authHeader = getUsernamePassword();
            else if (authType.startsWith("OAuth") || authType.startsWith("MOAuth") || authType.startsWith("WOAuth") || authType.startsWith("MWOAuth")) authHeader = getOtoken();
        }

        return authHeader;
    }

    public void setRefreshToken(String refreshToken){
        this.refreshToken = refreshToken;
    }

    /**
     * The stored refresh token is returned only for OAuth-family types, so getHandshakeReq adds
     * the Refresh-Token header only then.
     */
    public String getRefreshToken(){
        String refreshToken = null;
        if (authType != null) {
            if (authType.startsWith("OAuth") || authType.startsWith("MOAuth") || authType.startsWith("WOAuth") || authType.startsWith("MWOAuth")) refreshToken = this.refreshToken;
        }

        return refreshToken;
    }

    public boolean isAuthHeader(){
        return this.authHeader;
    }
    public void setAuthHeader(boolean authHeader){
        this.authHeader = authHeader;
    }

    public synchronized boolean isConnected() {
        return this.connected;
    }


    /**
     * Claims the connecting flag only when neither connecting nor connected, and returns whether
     * it did; setConnected releases the flag.
     */
    public synchronized boolean connectStart(){
        if (!this.connecting && !connected){
            this.connecting = true;
            return true;
        }else {
            return false;
        }
    }

    public boolean checkChannel(int chan){
        return this.channelHash == chan;
    }

    public void setConnectedChannel(int chan){
        this.channelHash = chan;
    }

    /**
     * Also clears connecting, so any finished attempt, whether or not it succeeded, lets the next
     * connectStart succeed.
     */
    public synchronized void setConnected(boolean connected) {
        this.connecting = false;
        this.connected = connected;
    }

    public boolean isAuthed() {
        return this.authed;
    }

    public void setAuthed(boolean authed) {
        this.authed = authed;
    }

    public int getNetType(){
        return this.netType;
    }

    public void setNetType(int netType){
        this.netType = netType;
    }
    
    public boolean isOauth(){
    	return this.isOauth;
    }
    
    public void setOauth(boolean isOauth){
    	this.isOauth = isOauth;
    }

    public void setContext(Context context){
        mContext = context;
    }

    public Context getContext(){
        return mContext;
    }
    
    public void setProvider(String provider){
    	this.provider = provider;
    }
    
    
    /**
     * Adds headers in a fixed order: authorization as "<authType> <credential>" when both exist,
     * then X-WVersion, Accept-Language, Refresh-Token, X-Client-ID and X-Provider. For example
     * authType "MAuth" with token t gives authorization "MAuth t". The builder is returned
     * unbuilt, so the caller can add more before building.
     */
    protected Weimi.HttpReq.Builder getHandshakeReq() {
        Weimi.HttpReq.Builder httpReq = Weimi.HttpReq.newBuilder();

        if (getAuthType()!= null && getAuthHeader() != null)
            httpReq.addHeaders(Weimi.Attribute.newBuilder().setName(ByteString.copyFromUtf8("authorization")).setValue(ByteString.copyFromUtf8(getAuthType() + " " + getAuthHeader())));

        // getUseragent may rewrite the stored agent during this call, filling in the udid
        // placeholder.
        if (getUseragent() != null)
            httpReq.addHeaders(Weimi.Attribute.newBuilder().setName(ByteString.copyFromUtf8("X-WVersion")).setValue(ByteString.copyFromUtf8(getUseragent())));

        if (getLanguage() != null)
            httpReq.addHeaders(Weimi.Attribute.newBuilder().setName(ByteString.copyFromUtf8("Accept-Language")).setValue(ByteString.copyFromUtf8(getLanguage())));

        if (getRefreshToken() != null)
            httpReq.addHeaders(Weimi.Attribute.newBuilder().setName(ByteString.copyFromUtf8("Refresh-Token")).setValue(ByteString.copyFromUtf8(getRefreshToken())));

        if (clientId != null)
            httpReq.addHeaders(Weimi.Attribute.newBuilder().setName(ByteString.copyFromUtf8("X-Client-ID")).setValue(ByteString.copyFromUtf8(clientId)));


        // X-Provider is always sent, falling back to "weimi" when no provider was set.
        if (provider != null){
            httpReq.addHeaders(Weimi.Attribute.newBuilder().setName(ByteString.copyFromUtf8("X-Provider")).setValue(ByteString.copyFromUtf8(provider)));
        }else{
            httpReq.addHeaders(Weimi.Attribute.newBuilder().setName(ByteString.copyFromUtf8("X-Provider")).setValue(ByteString.copyFromUtf8("weimi")));
        }

        return httpReq;
    }

}
