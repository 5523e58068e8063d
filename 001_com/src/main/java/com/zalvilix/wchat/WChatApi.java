package com.zalvilix.wchat;

import com.zalvilix.wchat.data.AuthResultData;
import com.zalvilix.wchat.message.ConvType;
import com.zalvilix.wchat.message.NetworkType;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.protocol.MetaMessageType;
import com.zalvilix.wchat.util.HttpCallback;

import java.util.List;
import java.util.Map;

import matrix.sdk.util.Context;

/**
 * 外部接口
 *
 */
public interface WChatApi {
    /**
     * 用户验证
     *
     * @param userId       用户id
     * @param pwd          用户密码
     * @param isBackground 是否后台运行
     * @param timeout      请求超时时间
     * @return 返回用户认证结果
     */
    public abstract AuthResultData authUser(String userId, String pwd, boolean isBackground, int timeout) throws WChatException;

    /**
     * 用户验证
     *
     * @param token        Oauth Token
     * @param refreshToken Oauth Refresh Token
     * @param isBackground 是否后台运行
     * @param timeout      请求超时时间
     * @return 返回用户认证结果
     */
    public abstract AuthResultData OauthUser(String token, String refreshToken, boolean isBackground, int timeout) throws WChatException;

    /**
     * 注销
     */
    public abstract boolean logout();

    /**
     * 快速注册方式
     *
     * @param appId 应用id
     * @param appKey 应用key
     * @param clientSecret 签名
     * @param timeout 请求超时时间
     * @return 返回注册结果
     */
    public abstract AuthResultData registerApp(Context context,String appId, String appKey,
                   String clientSecret, int timeout)
            throws WChatException;

    /**
     * 测试快速注册方式
     *
     * @param appId 应用id
     * @param appKey 应用key
     * @param clientSecret 签名
     * @param timeout 请求超时时间
     * @return 返回注册结果
     */
    public abstract AuthResultData testRegisterApp(Context context,String appId, String appKey,
											   String clientSecret, int timeout)
            throws WChatException;

    /**
     * 调用公共接口
     */
    public abstract boolean commonInterface(String url, String params,
                                            RequestType requestType, ServerType serverType, String fileParam,
                                            byte[] data, String withtag,  int timeOut) throws WChatException;

    /**
     * 调用公共接口
     */
    public abstract boolean commonInterface(String url, String params,
                                            RequestType requestType, ServerType serverType, String fileParam,
                                            byte[] data, String withtag,  HttpCallback callback, int timeOut) throws WChatException;

    /**
     * Third overload of commonInterface: it takes extra request headers as a name-to-value map
     * instead of a callback. The other parameters match the two overloads above.
     */
    public abstract boolean commonInterface(String url, String params,
                                            RequestType requestType, ServerType serverType, String fileParam,
                                            byte[] data, String withtag, Map<String, String> header, int timeOut) throws WChatException;
    /**
     * 获取历史消息
     *
     * @param tm         获取该时间点往前的历史消息
     * @param userId     用户id
     * @param pageNum    页码
     * @return 返回是否信息拉取请求操作成功
     */
    boolean shortGetHistoryByTime(String userId, long tm, int pageNum, ConvType msgCategory,
                                 HttpCallback callback, int timeout);

    /**
     * 透传消息接口
     *
     * @param fromId    发送组id
     * @param toId      接收组id
     * @param message   消息内容
     * @param messageExt   消息扩展字段
     * @param convType  消息的type
     */
    public abstract boolean sendText(String fromId, String toId, String message, ConvType convType , byte[] messageExt, int timeOut)
            throws WChatException;

    /**
     * 透传消息接口
     *
     * @param fromId    发送组id
     * @param toId      接收组id
     * @param message   消息内容
     * @param messageExt   消息扩展字段
     * @param convType  消息的type
     */
    public abstract boolean sendTextExt(String fromId, String toId, String message, ConvType convType, byte[] messageExt, int timeOut)
            throws WChatException;

    /**
     * 发送自定义消息接口
     *
     * @param fromId    发送组id
     * @param toId      接收组id
     * @param message   消息内容
     * @param messageExt   消息扩展字段
     * @param convType  消息的type
     */
    public abstract boolean sendCustomText(String fromId, String toId, String message, ConvType convType , byte[] messageExt, int timeOut)
            throws WChatException;

	 /**
     * 重置密码
     *
     * @param username    用户名
     * @param newPassword 新密码
     */
	public abstract void resetPassword(String username, String newPassword)
			throws WChatException;

	/**
     * 同步屏蔽、置顶消息
     *
     * @param groupId 组id
     * @param syncKey 同步key
     */
	public abstract void syncShieldMsg(String groupId, String syncKey)
			throws WChatException;

	/**
     * 进入屏蔽组
     *
     * @param groupId  屏蔽组id
     */
	public abstract void enterShieldGroup(String groupId);

	/**
     * 退出屏蔽组
     *
     * @param groupId  屏蔽组id
     */
	public abstract void exitShieldGroup(String groupId);

    /**
     * 发送通知消息接口
     *
     * @param toId      接收者id
     * @param msgType   消息类型
     * @param extmsg    扩展消息
     */
    public abstract boolean sendNoticeMessage(String toId, int msgType, String extmsg)
            throws WChatException;


    /**
     * 混合消息接口
     *
     * @param fromId          发送组id
     * @param toId            接收组id
     * @param message         消息内容
     * @param convType        消息的type
     * @param messageExt      消息扩展内容
     */
    public abstract boolean sendMixedText(String fromId, String toId, String message, ConvType convType, byte[] messageExt, int timeOut)
            throws WChatException;

    /**
     * Unlike sendFile, the file here is named by fileId and fileName plus fileLength and pieceSize,
     * and there is no index array. padding and thumbnail are raw byte payloads.
     */
    public abstract boolean forwardFile(String msgId, String toId, String fileId, String fileName, MetaMessageType metaType, ConvType convType ,byte[] padding, byte[] thumbnail,  int fileLength, int pieceSize,int timeOut)
            throws WChatException;

    /**
     * index is an int array, so the callee works on the caller's array, and any element it writes
     * is visible to the caller after return.
     */
    public abstract boolean downloadFile(String fileId, String localPath, int fileLength,int[] index, int pageSize, int timeout)
            throws WChatException;

    /**
     * This all-file variant drops fileLength, index and pageSize, leaving only the file id, local
     * path and timeout. Like downloadFile, it can report failure by WChatException as well as by the boolean.
     */
    public boolean downloadAllFile(String fileId, String localPath, int timeout) throws WChatException;

    /**
     * 返回版本信息
     *
     * @return 返回版本信息
     */
    public abstract String getXWVersionInfo();

	/**
	 * 获取用户Uid
	 */
	public String getUID();

    /**
     * 查询微米Token用作第三方验证
     *
     * @return 返回微米验证Token
     */
    public abstract String getMtoken() throws WChatException;

    /**
     * 上传本地通讯录
     *
     * @param content
     * @param tab
     * @param timeout
     */
    boolean uploadContact(String content, String tab,  int timeout) throws WChatException;

    /**
     * 前台运行时处理短push的消息提醒
     */
    public abstract boolean frontReceiveMsg();

    /**
     * 发送语音接口
     *
     * @param fromid    发送组id
     * @param toid      接收组id
     * @param voiceData 语音数据
     * @param ext       消息扩展内容
     * @param timeout   请求超时时间
     */
    public boolean sendVoice(final String fromid, final String toid, byte[] voiceData, final ConvType convType, byte[] ext, int timeout) throws WChatException;

    /**
     * 发送语音接口，需分段语音
     *
     * @param msgId     消息id
     * @param toId      接收组id
     * @param spanId    分段id
     * @param spanSequence  分段序号，结束时为-1
     * @param isFinish  消息是否结束
     * @param voiceData 语音数据
     * @param convType  消息的type
     * @param messageExt  扩展消息
     */
    public boolean sendVoiceContinue(String msgId, String toId, String spanId, int spanSequence, boolean isFinish, byte[] voiceData, ConvType convType, byte[] messageExt, int timeOut)
            throws WChatException;

    /**
     * 发送文件接口
     *
     * @param fromid    发送组id
     * @param toid      接收组id
     * @param ext       消息扩展内容
     * @param timeout   请求超时时间
     */
    public int sendFile(String fromid, String toid, String filePath, String fileName, MetaMessageType metaType,  int[] index, ConvType convType, byte[] padding, byte[]
            ext, int timeout) throws WChatException;

    /**
     * Takes nothing, returns nothing and declares no checked exception, so the call site gets no
     * success signal from it.
     */
    public abstract void active();

    /**
     * Unlike the send and download calls, this declares no checked exception.
     */
    public NetworkType getNetworkType();


    /**
     * 短push展示用户个人信息
     *
     * @param callback  回调
     */
    boolean shortPushShowUser(HttpCallback callback, int timeout);

    /**
     * 短push消息创建
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param callback  回调
     */
    boolean shortPushCreate(String startTime, String endTime,  HttpCallback callback, int timeout);

    /**
     * 短push消息取消接收
     *
     * @param callback  回调
     */
    boolean shortPushCancel(HttpCallback callback, int timeout);

    /**
     * 短push加入黑名单
     *
     * @param userId     这个是需要加入黑名单的id
     * @param callback   回调
     */
    boolean shortAddBlack(String userId, HttpCallback callback, int timeout);

    /**
     * 短push删除黑名单
     *
     * @param userId     这个是需要移出黑名单的id
     * @param callback   回调
     */
    boolean shortDelBlack(String userId, HttpCallback callback, int timeout);

    /**
     * 短push获取黑名单表
     *
     * @param callback   回调
     */
    boolean shortGetBlack(HttpCallback callback, int timeout);

    /**
     * 短Push创建群
     *
     * @param callback   回调
     */
    boolean shortGroupCreate(HttpCallback callback, int timeout);

    /**
     * 短Push用户加入组
     *
     * @param groupId     群id
     * @param username    用户名
     */
    boolean shortGroupuserAdd(final long groupId, final String username,
                            HttpCallback callback, int timeout);

    /**
     * Members are named by a long group id and a String username, the same as in shortGroupuserAdd
     * above.
     */
    boolean shortGroupuserDel(final long groupId, final String username,
                            HttpCallback callback, int timeout);

    /**
     * Lists the members of one group and needs only its long id.
     */
    boolean shortGroupuserList(final long groupId,
                            HttpCallback callback, int timeout);

    /**
     * Here groups are looked up by a String userId, while getGroupList below takes a long
     * uid.
     */
    boolean shortGroupList(final String userId,
                           HttpCallback callback, int timeout);

    /**
     * Leaving a group takes only its id. No user is passed in.
     */
    boolean shortExitGroup(final long groupId,
                            HttpCallback callback, int timeout);

    /**
     * Rooms are named by String ids, while groups use long ids.
     */
    boolean shortDeleteRoom(final String roomid,
                            HttpCallback callback, int timeout);

    /**
     * 短push创建房间
     *
     * @param name       房间名
     * @param callback   回调
     */
    boolean shortCreateRoom(final String name,
          HttpCallback callback, int timeout);

    /**
     * 短push进入房间
     *
     * @param roomid     房间id
     * @param username   用户名
     * @param callback   回调
     */
    boolean shortEnterRoom2(final String roomid, final String username,
        HttpCallback callback, int timeout);

    /**
     * Same signature as shortEnterRoom2 above, so a call site can tell the two apart only by name.
     */
    boolean shortEnterRoom(final String roomid, final String username,
                HttpCallback callback, int timeout);

    /**
     * Exit counterpart of shortEnterRoom2, with the same parameters.
     */
    boolean shortExitRoom2(final String roomid, final String username,
        HttpCallback callback, int timeout);

    /**
     * Exit counterpart of shortEnterRoom. Its signature is the same as shortExitRoom2.
     */
    boolean shortExitRoom(final String roomid, final String username,
                HttpCallback callback, int timeout);

    /**
     * Takes a user id and returns a room list.
     */
    boolean shortRoomList(final String uid ,
                                HttpCallback callback, int timeout);

    /**
     * Lists the users of the given room.
     */
    boolean shortRoomUserList(final String roomid,
                                HttpCallback callback, int timeout);

    /**
     * The boolean isGag is sent together with uids, so this one method serves both values of
     * the flag.
     */
    boolean shortUsersGag(final String uids, final boolean isGag,final String gid,
                          HttpCallback callback, int timeout);

    /**
     * 统计自定义事件
     * @param key
     * @param count
     */
    public void recordEvent(String key, int count);
    /**
     * 统计自定义事件
     * @param key
     * @param count
     * @param sum
     */
    public void recordEvent(String key, int count, double sum);
    /**
     * 统计自定义事件
     * @param key
     * @param segmentation
     * @param count
     */
    public void recordEvent(String key, Map<String, String> segmentation, int count);
    /**
     * 统计自定义事件
     * @param key
     * @param segmentation
     * @param count
     * @param sum
     */
    public void recordEvent(String key, Map<String, String> segmentation, int count, double sum);

    /**
     * These three record byte counts for separate categories: other, image and third-party
     * traffic. Lengths are long, so sizes beyond the int range are accepted.
     */
    public void recordOthersBytes(long len);
    public void recordImgBytes(long len);
    public void recordThirdpartyBytes(long len);

    /**
     * Conference calls name the room by a String and declare no checked exception.
     */
    public void conferenceRequestRoom(String room);
    /**
     * userids is a raw List, so the compiler does not check its element type. The same holds for
     * kick, mute and unmute below.
     */
    public void conferenceInviteUsers(List userids, String groupId, String roomId, String key);
    public void conferenceKick(List userids, String room);
    public void conferenceMute(List userids, String room);
    public void conferenceUnmute(List userids, String room);
    /**
     * The group id is passed along with the room id when listing roommates.
     */
    public void conferenceRoommateList(String roomId, String groupId);

    /**
     * 聊天室相关操作
     *
     * @param roomId     聊天室id
     * @param callback   处理回来的结果
     */
    public abstract boolean enterChatRoom(String roomId, HttpCallback callback, int timeout) throws WChatException;
    /**
     * Pairs with enterChatRoom. The parameter is spelled timeOut instead of timeout but plays the
     * same part.
     */
    public abstract boolean exitChatRoom(String roomId, HttpCallback callback, int timeOut) throws WChatException;



    /**
     * 创建群
     *
     * @param name          群名
     * @param description   群简介
     * @param tags          群标签
     * @param privacy       是否开放性群，0=否，1=是
     * @param callback      回调接口
     */
    public boolean createGroup(
            String name,
            String description,
            int tags,
            int privacy,
            HttpCallback callback,
            int timeout);

    /**
     * 申请加群
     *
     * @param groupID      想加群的ID
     * @param applyInfo    申请信息
     * @param callback     回调接口
     */
    public boolean applyAddGroup(
            long groupID,
            String applyInfo,
            HttpCallback callback,
            int timeout
    );
    /**
     * 根据群id获取群内所有用户
     *
     * @param groupID      群ID
     * @param callback     回调接口
     */
    boolean groupuserList(
            long groupID,
            int role,
            int count,
            HttpCallback callback,
            int timeout
    );
    /**
     * 根据用户id获取该用户的群列表
     *
     * @param uid             用户id
     * @param cat1            分类1
     * @param cat2            分类2
     * @param callback        回调接口
     */
    boolean getGroupList(
            long uid,
            String cat1,
            String cat2,
            HttpCallback callback,
            int timeout
    );

    /**
     * 获取群信息
     *
     * @param groupId  群id
     * @param callback 回调接口
     */
    boolean getGroupInfo(
            long groupId,
            HttpCallback callback,
            int timeout);

    /**
     * 修改群信息
     *
     * @param groupId     群id
     * @param name        群名称
     * @param callback    回调接口
     */
    public boolean modifyGroupInfo(
            long groupId,
            String name,
            String intro,
            int type,
            HttpCallback callback,
            int timeout);

}
