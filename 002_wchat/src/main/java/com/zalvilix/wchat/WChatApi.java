package com.zalvilix.wchat;

import android.content.Context;

import com.zalvilix.wchat.data.AuthResultData;
import com.zalvilix.wchat.message.ConvType;
import com.zalvilix.wchat.message.NetworkType;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.protocol.MetaMessageType;
import com.zalvilix.wchat.util.HttpCallback;

import java.util.List;
import java.util.Map;

/**
 * 
 * 服务器交互层接口 
 */
public interface WChatApi {
	/**
	 * 提交客户端APP信息，并获取APP身份验证
	 * 
	 * @param appId
	 * @param appKey
	 * @param appSecret
	 * @return
	 * @throws WChatException
	 */
	public AuthResultData registerApp(Context context, String appId, String appKey,
			String appSecret, int timeout) throws WChatException;
	/**
	 * 测试环境中
	 * <p>提交客户端APP信息，并获取APP身份验证
	 * 
	 * @param appId
	 * @param appKey
	 * @param appSecret
	 * @return
	 * @throws WChatException
	 */
	public AuthResultData testRegisterApp(Context context, String appId, String appKey,
			String appSecret, int timeout) throws WChatException;
	/**
	 * 一般登陆接口（返回json串）
	 * 
	 * @param userId
	 * @param password
	 * @return
	 * @throws WChatException
	 */
	public AuthResultData authUser(String userId, String password,
			boolean enryptSwitch, int timeout) throws WChatException;
	
	/**
	 * 第三方登陆接口（返回json串）
	 * 
	 * @param thirdId
	 * @param thirdToken
	 * @return
	 * @throws WChatException
	 */
	public AuthResultData OauthUser(String thirdId, String thirdToken,
			boolean weiminewbie, int timeout) throws WChatException;
	
	/**
	 * 微信认证接口（返回json串）
	 * 
	 * @param code
	 * @return
	 * @throws WChatException
	 */
	public AuthResultData WeixinAuthUser(String code, String appid, String secret,
			boolean weiminewbie, int timeout) throws WChatException;
	
	/**
	 * 退出接口
	 * @return
	 */
	public boolean logout();
	
	/**
	 * 结束短连接,并开启长连接
	 * @return
	 */
	public boolean frontReceiveMsg();
	
	/**
	 * 公共http请求接口(长短连接通用，长连接直接返回失败)
	 * 
	 * @param url
	 * @param params
	 * @param type
	 * @param filekey
	 * @param fileData
	 * @param withtag
	 * @return
	 * @throws WChatException
	 */
	public boolean commonInterface(String url, String params, RequestType type,
			ServerType serverType,
			String filekey, byte[] fileData, String withtag,int timeout) throws WChatException;
	
	/**
	 * 公共http请求接口(长短连接通用)
	 * 
	 * @param url
	 * @param params
	 * @param type
	 * @param serverType
	 * @param filekey
	 * @param fileData
	 * @param withtag
	 * @param callBack
	 * @return
	 * @throws WChatException
	 */
	public boolean commonInterface(String url, String params, RequestType type,
			ServerType serverType,
			String filekey, byte[] fileData, String withtag, HttpCallback callBack, int timeout) throws WChatException;
	
	
	/**
	 * 公共http请求接口(长短连接通用)
	 * 
	 * @param url
	 * @param params
	 * @param requestType
	 * @param serverType
	 * @param filekey
	 * @param fileData
	 * @param headers
	 * @return
	 * @throws WChatException
	 */
	public boolean commonInterface(String url, String params, RequestType requestType,
			ServerType serverType, String filekey, byte[] fileData,
			Map<String, String> headers, int timeout) throws WChatException;

	/**
	 * 发送文字
	 * 
	 * @param fromId
	 * @param toId
	 * @param text
	 * @return
	 * @throws WChatException
	 */
	public boolean sendText(String fromId, String toId, String text,
			ConvType type, byte[] extData, int timeout) throws WChatException;

	/**
	 * 发送表情文字
	 * 
	 * @param fromId
	 * @param toId
	 * @param text
	 * @return
	 * @throws WChatException
	 */
	public boolean sendEmojiText(String fromId, String toId, String text,
			ConvType type, byte[] extData, int timeout) throws WChatException;

	/**
	 * 自定义消息
	 * 
	 * @param fromId
	 * @param toId
	 * @param text
	 * @param type
	 * @param extData
	 * @return
	 * @throws WChatException
	 */
	public boolean sendCustomText(String fromId, String toId, String text,
			ConvType type, byte[] extData, int timeout) throws WChatException;

	/**
	 * 发送文本消息
	 * 
	 * @param fromId
	 * @param toId
	 * @param text
	 * @param type
	 * @param extData
	 * @return
	 * @throws WChatException
	 */
	public boolean sendTextExt(String fromId, String toId, String text,
			ConvType type, byte[] extData, int timeout) throws WChatException;

	/**
	 * 发送通告 消息
	 * 
	 * @param clientId
	 *            客户唯一id
	 * @param noticetype
	 *            (1强制 2 非强制）
	 * @param content
	 *            通告内容
	 * @return
	 * @throws WChatException
	 */
	public boolean sendNoticeMessage(String clientId, int noticetype,
			String content) throws WChatException;

	/**
	 * 发送多图文混排消息
	 * 
	 * @param fromId
	 * @param toId
	 * @param text 混排信息
	 * @param type
	 * @return
	 * @throws WChatException
	 */
	public boolean sendMixedText(String fromId, String toId, String text,
			ConvType type, byte[] extData, int timeout) throws WChatException;

	/**
	 * 发送语音消息
	 * 
	 * @param fromId
	 * @param toId
	 * @param data
	 * @param type
	 * @return
	 * @throws WChatException
	 */
	public boolean sendVoice(String fromId, String toId, byte[] data,
			ConvType type, byte[] extData, int timeout) throws WChatException;

	/**
	 * 续传语音
	 * 
	 * @param fromId
	 * @param toId
	 * @param fileId
	 * @param seek
	 * @param finish
	 * @param data
	 * @return
	 * @throws WChatException
	 */
	public boolean sendVoiceContinue(String fromId, String toId, String fileId,
			int seek, boolean finish, byte[] data,  ConvType convType, byte[] extData, int timeout )
					throws WChatException;

	/**
	 * 发送文件
	 * 
	 * @param fromId
	 *            发送id(1以群组方式发送,2以个人方式发送)
	 * @param toId
	 *            接受id(1 群组方式发送时groupid 个人方式发送时 userId)
	 * @param filePath
	 *            文件路径
	 * @param metaMessageType
	 * 			  元文件类型
	 * @param convType
	 * 			   消息类型
	 * 
	 * @return
	 * @throws WChatException
	 */
	public int sendFile(String fromId, String toId, String filePath,
			String fileName, MetaMessageType metaMessageType, int[] dimensions, ConvType convType,
			byte[] thumbnail, byte[] extData, int timeout ) throws WChatException;

	/**
	 * 转发文件 *
	 * 
	 * @param fromId
	 * @param toId
	 * @param fileId
	 * @param fileName
	 * @param metaType
	 *            元文件类型
	 * @param extData
	 * @param type
	 *            消息类型
	 * @return true:frame缓存中有此文件的上传信息，可以重传。 false:缓存中没有该文件的上传信息。（应用层可以忽略这个异常）
	 * @throws WChatException
	 */
	public boolean forwardFile(String fromId, String toId, String fileId,
			String fileName, MetaMessageType metaType, ConvType type,
			byte[] thumbnail, byte[] extData, int width, int height,int timeout) throws WChatException;

	/**
	 * 下载文件（单聊、群聊公用）
	 *
	 * @return
	 */
	public boolean downloadFile(String fileId, String downloadFileName,
			int filesize, int[] index, int pieceSize, int timeout ) throws WChatException;

	/**
	 * 多图下载
	 *
	 * @param fileId
	 *            文件id
	 * @return true:未下载图片过多，请稍后重试。
	 */
	public boolean downloadAllFile(String fileId, String path, int timeout) throws WChatException;

	/**
	 * 上传通讯录
	 *
	 * @param userId
	 *            自己的userId
	 * @param contacts
	 *            通讯录序列化的json*
	 * @return true:正常发送到服务器
	 */
	public boolean uploadContact(String userId, String contacts, int timeout ) throws WChatException;

	/**
	 * 获取Mtoken
	 *
	 * @return 返回6位Mtoken值，失败则返回null
	 */
	public String getMtoken() throws WChatException;

	/**
	 * 获取SDK信息
	 * @return 返回SDK信息
	 */
	public String getXWVersionInfo();



	/**
	 * 获取当前用户UID
	 */
	public String getUID();

	/**
	 * 设置前后台状态,true前，false后（后台方式启动并且未touch一直在后台方式true 前台false）
	 *
	 */
	public void active();

	/**
	 * net 网络监控
	 *
	 * @return NONET（仅测试用），NONE，WIFI，2G，3G，4G
	 */

	public NetworkType getNetworkType();

	/**
	 * 查询推送绑定用户接口
	 */
	public boolean shortPushShowUser(HttpCallback callBack, int timeout);

	/**
	 * 绑定推送别名接口 * -1:参数为null 0:绑定失败 1:绑定成功 2:已绑定
	 */
	public boolean shortPushCreate(String userId, String bid,
			HttpCallback callBack, int timeout);

	/**
	 * 解绑定推送接口 * -1:参数为null 0:解绑失败 1:解绑成功 2:已解绑
	 */
	public boolean shortPushCancel(HttpCallback callBack, int timeout);

	/**
	 * 添加黑名单成功返回用户Id，超限返回"HasExtent"字符串，其他异常返回"other"* 已在黑名单中返回"ExistBId"字符串
	 */
	public boolean shortAddBlack(String userId, HttpCallback callBack, int timeout);

	/**
	 * 删除黑名单成功返回true，其他异常返回false* 非黑名单中返回"NoExistBId"字符串
	 */
	public boolean shortDelBlack(String userId, HttpCallback callBack, int timeout);

	/**
	 * 获取黑名单列表接口 a,return JSONArray b,return null (获取userIds异常)
	 */
	public boolean shortGetBlack(HttpCallback callBack, int timeout);

	/**
	 * 获取某人历史消息数据接口 * { "userId": "zhangsan", "targetId": "XWT6037903", "startTime":
	 * 1420456973, "count": 20, "convType": 1 }
	 */
	public boolean shortGetHistoryByTime(String userId, long startTime, int count,  ConvType convType, HttpCallback callBack, int timeout );

	/**
	 * 创建群接口
	 */
	public boolean shortGroupCreate(HttpCallback callBack, int timeout);

	/**
	 * 群成员添加接口 * -1:参数为null 0:群成员添加失败 1:群成员添加成功
	 */
	public boolean shortGroupuserAdd(long groupId, String memberIds,
			HttpCallback callBack, int timeout);

	/**
	 * 群成员删除接口 * -1:参数为null 0:群成员删除失败 1:群成员删除成功
	 */
	public boolean shortGroupuserDel(long groupId, String userIds,
			HttpCallback callBack, int timeout);

	/**
	 * 群成员信息接口成员id、姓名、头像路径、头像文件名、电话、年龄、性别、性格、号码、个性签名、地址、邮箱，是否是动态密码 * -1:参数为null
	 */
	public boolean shortGroupuserList(long groupId, HttpCallback callBack, int timeout);

	/**
	 * 获取群数据列表接口groupId:群号, name:群名字, portraitId:头像Id, membersCount:群成员数,
	 * creatorId:群创建者 * -1:参数为null
	 */
	public boolean shortGroupList(String userId, HttpCallback callBack, int timeout);

	/**
	 * 退出群接口 * -1:参数为null 0:退出群失败 1:退出群成功
	 */
	public boolean shortExitGroup(long groupId, HttpCallback callBack, int timeout);

	/***
	 * 重置服务器内部密码 *
	 */
	public void resetPassword(String fuserId, String freset_pwd) throws WChatException;

	/***
	 * 同步屏蔽消息
	 * @param groupId
	 *            群ID（进入群聊时的groupId，同取通知时返回的groupId）
	 */
	public void syncShieldMsg(String groupId, String syncKey) throws WChatException;

	/***
	 * tell server the user enter a shield group*
	 * @param convId(if this is not shield group,donothing)
	 */
	public void enterShieldGroup(String convId);
	
	/***
	 * tell server the user exit a shield group*
	 * @param convId(if this is not shield group,donothing)
	 */
	public void exitShieldGroup(String convId);
	
	/**************以下为Countly监控接口******************/
	/**
	 * 监控事件，统计某个事件
	 * 
	 * @param key
	 * @param count
	 * 
	 */
	public void recordEvent(String key, int count);

	/**
	 * 监控事件，统计某个事件
	 * 
	 * @param key
	 * @param count
	 * @param sum
	 * 
	 */
	public void recordEvent(String key, int count, double sum);

	/**
	 * 监控事件，统计某个事件
	 * 
	 * @param key
	 *            事件KEY
	 * @param segmentation
	 *            事件细分 ，会自动显示在“钻取"里
	 * @param count
	 *            事件数(点赞次数等 整形）
	 * 
	 */
	public void recordEvent(String key, Map<String, String> segmentation,
			int count);

	/**
	 * 监控事件，统计某个事件
	 * 
	 * @param key
	 *            事件KEY
	 * @param segmentation
	 *            事件细分 ，会自动显示在“钻取"里
	 * @param count
	 *            事件数(点赞次数等 整形）
	 * @param sum
	 *            事件总和(费用总金额等)
	 * 
	 */
	public void recordEvent(String key, Map<String, String> segmentation,
			int count, double sum);
	
	/**
	 * 监控其他流量,统计某项
	 *                        *
	 * @param byteLen
	 */
	public void recordOthersBytes(long byteLen);
	
	/**
	 * 监控图片流量,统计某项
	 *                        *
	 * @param byteLen
	 */
	public void recordImgBytes(long byteLen);
	
	/**
	 * 监控第三方流量,统计某项
	 *                        *
	 * @param byteLen
	 */
	public void recordThirdpartyBytes(long byteLen);

	/**************以上为Countly监控接口******************/

	/************************************************视频会议************************************/
	/**
	 * 请求房间号*
	 * @param roomType(业务类型 普通群聊0 直播1 电话会议2)*
	 * @return callback(int bizType, long creteRoomTime(开房时间),
	 *         String roomId(房间id)) *
	 */
	public void conferenceRequestRoom(String roomType);

	/**
	 * 邀请成员*
	 * @param memberList(成员id列表)*
	 * @param roomId(房间id)*
	 * @param ownerId(群主id)*
	 * @parm remark(备注)
	 * @return callback(boolean 成功 失败)*
	 */
	public void conferenceInviteUsers(List memberList, String roomId,
			String ownerId, String remark);

	/**
	 * 踢人*
	 * @param memberList(成员id列表)*
	 * @param roomId(房间id)*
	 * @return callback(boolean 成功 失败)*
	 */
	public void conferenceKick(List memberList, String roomId);

	/**
	 * 禁音*
	 * @param memberList(成员id列表)*
	 * @param roomId(房间id)*
	 * @return callback(boolean 成功 失败)*
	 */
	public void conferenceMute(List memberList, String roomId);

	/**
	 * 申请上台/放音*
	 * @param memberList(成员id列表)*
	 * @param roomId(房间id)*
	 * @return callback(boolean 成功 失败)*
	 */
	public void conferenceUnmute(List memberList, String roomId);

	/**
	 * 获取roommate列表*
	 * @param roomId(ownerId)*
	 * @param trackId(上次结束后的记录id 第一次是“”)*
	 * @return callback(boolean 成功 失败)*
	 */
	public void conferenceRoommateList(String roomId, String trackId);

	/************************************************视频会议************************************/


	/**
	 * 加入直播聊天室
	 * @param roomId
	 */
	public boolean enterChatRoom(String roomId, HttpCallback callBack, int timeout) throws WChatException;

	/**
	 * 退出直播聊天室
	 * @param roomId
	 */
	public boolean exitChatRoom(String roomId, HttpCallback callBack, int timeout) throws WChatException;
	/**********************************************聊天室 start*****************************************************/

	/**
	 * 创建聊天室
	 * @param name
	 */
	public boolean shortCreateRoom(String name, HttpCallback callBack, int timeout);
	/**
	 * 删除房间接口
	 * @param groupId
	 * @param callBack
	 * @param timeout
	 * @return
	 */
	public boolean shortDeleteRoom(String groupId, HttpCallback callBack, int timeout);
	/**
	 * 进入房间接口
	 * @param groupId
	 * @param bid
	 * @param callBack
	 * @param timeout
	 * @return
	 */
	public boolean shortEnterRoom(String groupId, String bid, HttpCallback callBack, int timeout);
	/**
	 * 退出房间接口
	 * @param groupId
	 * @param bid
	 * @param callBack
	 * @param timeout
	 * @return
	 */
	public boolean shortExitRoom(String groupId, String bid, HttpCallback callBack, int timeout);
	/**
	 * 获取房间数据列表接口
	 * @param uid
	 * @param callBack
	 * @param timeout
	 * @return
	 */
	public boolean shortRoomList(String uid, HttpCallback callBack, int timeout);
	/**
	 * 获取房间成员列表接口
	 * @param groupId
	 * @param callBack
	 * @param timeout
	 * @return
	 */
	public boolean shortRoomUserList(String groupId, HttpCallback callBack, int timeout);
	/**
	 * 禁言接口/解禁接口
	 * @param uids
	 * @param gag	true：禁言   false：解禁
	 * @param gid
	 * @param seconds
	 * @param callBack
	 * @param timeout
	 * @return
	 */
	public boolean shortUsersGag(String uids, boolean gag, String gid, long seconds, HttpCallback callBack, int timeout);
	/**********************************************聊天室 end*****************************************************/
	
	/**********************************************群组管理 start***************************************************/
	/**
	 * 创建群接口
	 * @param userIds
	 * @param groupname
	 * @param portrait_id
	 * @param group_type
	 * @param callBack
	 * @param timeout
	 * @return
	 */
	public boolean createGroup(String userIds, String groupname, int portrait_id, int group_type, HttpCallback callBack, int timeout);
	
	/**
	 * 群解散接口
	 * @param groupid
	 * @param callBack
	 * @param timeout
	 * @return
	 */
	public boolean deleteGroup(String groupid, HttpCallback callBack, int timeout);
	
	/**
	 * 获取群信息接口
	 * @param groupid
	 * @param callBack
	 * @param timeout
	 * @return
	 */
	public boolean getGroupInfo(long groupid, HttpCallback callBack, int timeout);
	
	/**
	 * 群资料修改接口
	 * @param groupid
	 * @param groupname
	 * @param intro
	 * @param cat1
	 * @param callBack
	 * @param timeout
	 * @return
	 */
	public boolean modifyGroupInfo(long groupid, String groupname, 
								String intro, int cat1, 
								HttpCallback callBack, int timeout);
	
	/**
	 * 申请加群接口
	 * @param groupId
	 * @param remarks
	 * @param callBack
	 * @param timeout
	 * @return
	 */
	public boolean applyAddGroup(long groupId, String remarks, HttpCallback callBack, int timeout);
	
	/**
	 * 群成员拉取接口	
	 * @param uid
	 * @param cat1
	 * @param cat2
	 * @param callBack
	 * @param timeout
	 * @return
	 */
	public boolean getGroupList(long uid, String cat1, 
							String cat2, HttpCallback callBack, int timeout);
	
	/**
	 * 群成员信息查询接口
	 * @param groupid
	 * @param role
	 * @param count
	 * @param callBack
	 * @param timeout
	 * @return
	 */
	public boolean groupuserList(long groupid, int role,
									int count, HttpCallback callBack, int timeout);
	/**********************************************群组管理 end*****************************************************/
	
	/**********************************************信息上报接口 start*****************************************************/
	/**
	 * 信息上报接口
	 * @param appId
	 * @param appVersion
	 * @param lati
	 * @param longi
	 * @param deviceInfo
	 * @param callBack
	 * @param timeout
	 * @return
	 */
	public boolean uploqadAppInfo(String appId,
			String appVersion, double lati, double longi, String deviceInfo, 
			HttpCallback callBack, int timeout);
	public boolean pushClick(Context context, String extra, boolean isTest, HttpCallback callBack, int timeout);
	/**********************************************信息上报接口 end*****************************************************/

	
}
