/*
 * Implements the chat client API on top of BasicImpl: registration and login put credentials and
 * flags into the shared managerCenter, then the message, voice, file, notice and conference
 * methods either send a meta through sendMeta after createConversation resolves a folder ID, or
 * build MessageEntity requests and put them on wChatStore.messageQ. A second family of methods
 * makes HTTP calls through shortConnect, each assembling its own Authorization, X-WVersion and
 * X-Client-ID headers from managerCenter and URL-encoding values with encodeParam. The voice and
 * file methods call CheckUtil.AuthCheck first, so they need a completed authUser or OauthUser.
 * Uploads and downloads also store a timeout in wChatStore.timeoutList, keyed by the message ID or
 * file ID that each queued entity carries as its timeout tag. HttpCallBackProxy cuts some JSON
 * responses down to an ID or a list of IDs before handing them to the caller's callback.
 */
package com.zalvilix.wchat;

import com.zalvilix.wchat.countly.Countly;
import com.zalvilix.wchat.data.AuthResultData;
import com.zalvilix.wchat.message.ConvType;
import com.zalvilix.wchat.message.FileMessage;
import com.zalvilix.wchat.message.HistoryMessage;
import com.zalvilix.wchat.message.NetworkType;
import com.zalvilix.wchat.message.WChatException;
import com.google.protobuf.ByteString;
import com.zalvilix.wchat.protocol.FileID;
import com.zalvilix.wchat.protocol.FolderID;
import com.zalvilix.wchat.protocol.MetaMessageType;
import com.zalvilix.wchat.protocol.WChatMessage;
import com.zalvilix.wchat.util.CheckUtil;
import com.zalvilix.wchat.util.DebugConfig;
import com.zalvilix.wchat.util.FileEntity;
import com.zalvilix.wchat.util.HttpCallback;
import com.zalvilix.wchat.util.JsonBuilder;
import com.zalvilix.wchat.util.MessageEntity;
import com.zalvilix.wchat.util.WeimiUtil;
import com.zalvilix.wchat.message.CmdType;
import com.zalvilix.wchat.protocol.WeimiSort;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import matrix.sdk.util.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WChatApiImpl extends BasicImpl implements WChatApi {

	/**
	 * Chooses the transport in commonInterfaceBase. When true, which is the initial value,
	 * requests go over shortConnect with HTTP headers and none of the CheckUtil argument checks
	 * run. When false, requests go through sendCommRequest. setIsShort flips it.
	 */
	private boolean isShort=true;

	/**
	 * Initialises the SDK against ServerType.weimiPlatform and then logs in with OauthUser,
	 * passing packageName as the token, clientid as the refresh token and isBackground true.
	 * clientSecret is passed in the timeout's place before it. A timeout of 0 becomes 60 before
	 * OauthUser runs its own TimeoutCheck.
	 */
	@Override
	public AuthResultData registerApp(Context context, String packageName, String clientid, String clientSecret,
                                      int timeout) throws WChatException {

		initSDK(context, prepareForDeviceInfo(), "1.0", ServerType.weimiPlatform, "cn", "weibo", clientid);
		managerCenter.setProvider("weimi");
		return OauthUser(packageName, clientid, clientSecret,true,(timeout == 0 ? 60 : timeout));
	}

	/**
	 * Same steps as registerApp, except that initSDK targets ServerType.weimiTestPlatform.
	 */
	@Override
	public AuthResultData testRegisterApp(Context context,String packageName, String clientid, String clientSecret,
			int timeout) throws WChatException {

		initSDK(context, prepareForDeviceInfo(), "1.0", ServerType.weimiTestPlatform, "cn", "weibo", clientid);
		managerCenter.setProvider("weimi");
		return OauthUser(packageName, clientid, clientSecret,true,(timeout == 0 ? 60 : timeout));
	}

	/**
	 * detail {@link WChatApi#logout()}
	 */
	@Override
	public boolean logout() {
		return super.logout();
	}

	/**
	 * detail {@link WChatApi#frontReceiveMsg()}
	 */
	@Override
	public boolean frontReceiveMsg() {

		// Only closes the socket through disconnectSocket. The credentials and authenticated state
		// held by managerCenter are not touched here.
		return super.disconnectSocket();
	}

	/**
	 * detail {@link WChatApi#authUser(String, String, boolean, int)}
	 */
	@Override
	public AuthResultData authUser(String username, String password, boolean isBackground, int timeout)
			throws WChatException {

		// isBackground is stored before the early return, so a call made while already
		// authenticated still updates it.
		managerCenter.isBackground=isBackground;
		// When already authenticated, this returns success at once, without checking the arguments
		// or replacing the stored credentials.
		if (managerCenter.isAuthed()) {
			return new AuthResultData(true, null);
		}
		managerCenter.checkDeviceInfo();
		CheckUtil.StringCheck(username, "username");
		CheckUtil.StringCheck(password, "password");
		timeout = CheckUtil.TimeoutCheck(timeout, 2);

		// The username, password and WBasic auth type are set on managerCenter, with the OAuth
		// flag cleared, before authWChat runs.
		managerCenter.setUsernamePassword(username, password);
		managerCenter.setAuthType("WBasic");
		managerCenter.setOauth(false);

		return authWChat("3", timeout);
	}

	/**
	 * Only validates both strings and replaces the stored username and password in managerCenter.
	 * Nothing is sent from here.
	 */
	@Override
	public void resetPassword(String username, String newpass) throws WChatException {
		CheckUtil.StringCheck(username, "username");
		CheckUtil.StringCheck(newpass, "password");
		managerCenter.setUsernamePassword(username, newpass);
	}

	/**
	 * detail {@link WChatApi#OauthUser(String, String, boolean, int)}
	 */
	@Override
	public AuthResultData OauthUser(String token, String refreshToken, boolean isBackground, int timeout)
			throws WChatException {

		// As in authUser, isBackground is recorded before the already-authenticated shortcut.
		managerCenter.isBackground=isBackground;
		if (managerCenter.isAuthed()) {
			return new AuthResultData(true, null);
		}
		managerCenter.checkDeviceInfo();
		CheckUtil.StringCheck(token, "token");
		timeout = CheckUtil.TimeoutCheck(timeout, 2);

		// Only token is checked. refreshToken is stored as given and may be null.
		managerCenter.setOtoken(token);
		managerCenter.setRefreshToken(refreshToken);
		managerCenter.setAuthType("WOAuth");
		managerCenter.setOauth(true);

		return authWChat("4", timeout);
	}

	/**
	 * The three public overloads differ only in which of extHeader and callback they supply, and
	 * pass null for the other to commonInterfaceBase.
	 */
	@Override
	public boolean commonInterface(String url, String params, RequestType requestType, ServerType serverType,
                                   String fileParam, byte[] data, String withtag, int timeout) throws WChatException {

		return commonInterfaceBase(url, params, requestType, serverType, fileParam, data, withtag, null, null, timeout);
	}

	@Override
	public boolean commonInterface(String url, String params, RequestType requestType, ServerType serverType,
                                   String fileParam, byte[] data, String withtag, HttpCallback callback, int timeout) throws WChatException {

		return commonInterfaceBase(url, params, requestType, serverType, fileParam, data, withtag, null, callback,
				timeout);
	}

	@Override
	public boolean commonInterface(String url, String params, RequestType requestType, ServerType serverType,
                                   String fileParam, byte[] data, String withtag, Map<String, String> extHeader, int timeout)
			throws WChatException {

		return commonInterfaceBase(url, params, requestType, serverType, fileParam, data, withtag, extHeader, null,
				timeout);
	}

	private boolean commonInterfaceBase(String url, String params, RequestType requestType, ServerType serverType,
                                        String fileParam, byte[] data, String withtag, Map<String, String> extHeader, HttpCallback callback,
                                        int timeout) throws WChatException {

		// Short path: the Authorization header comes from getMtoken, which itself runs AuthCheck.
		// extHeader is added last, so an entry with the same name as a default header replaces it.
		if(isShort){
			Map<String, String> header = new HashMap<>();
			header.put("Authorization", getMtoken());
			header.put("accept-encoding" ,"gzip,deflate");
			header.put("X-WVersion", managerCenter.getUseragent());
			header.put("X-Client-ID", managerCenter.clientId);
			if (extHeader!=null&&extHeader.size()!=0){
				header.putAll(extHeader);
			}

			// withtag and serverType are not forwarded on this path.
			return shortConnect.shortConnect(url,header, params, requestType, fileParam, data, callback, timeout);
		}

		CheckUtil.AuthCheck(managerCenter.isAuthed());
		CheckUtil.StringCheck(url, "url");
		CheckUtil.ObjectCheck(requestType, "requestType");
		CheckUtil.ObjectCheck(serverType, "serverType");
		// A non-empty data array forces RequestType.MUTIPART and makes fileParam mandatory,
		// whatever requestType the caller passed.
		if (null != data && 0 < data.length) {
			CheckUtil.StringCheck(fileParam, "fileParam");
			requestType = RequestType.MUTIPART;
		}

		// The request description travels as JSON under WeimiSort.appproxy, with the raw bytes and
		// withtag passed alongside.
		return sendCommRequest(commonJson(url, params, fileParam, requestType, serverType), WeimiSort.appproxy, data, withtag, timeout);
	}

	/**
	 * Builds an object with url, requestType and serverType, and adds params and fileParam only
	 * when they are non-null. For example, a GET with params "a=1" and no file yields the keys
	 * url, requestType, serverType and params.
	 */
	private static String commonJson(String url, String params, String fileParam, RequestType requestType,
                                     ServerType serverType) {
		JsonBuilder jsonBuilder = new JsonBuilder();
		jsonBuilder.append("url", url);
		jsonBuilder.append("requestType", requestType.get());
		jsonBuilder.append("serverType", serverType.get());
		if (null != params) {
			jsonBuilder.append("params", params);
		}
		if (null != fileParam) {
			jsonBuilder.append("fileParam", fileParam);
		}

		return jsonBuilder.flip().toString();
	}



	/**
	 * The four text senders differ only in the MetaMessageType handed to sendTextUniform: text,
	 * customtext, textext or mixed.
	 */
	@Override
	public boolean sendText(String msgID, String touid, String text, ConvType type, byte[] padding, int timeout)
			throws WChatException {

		return sendTextUniform(msgID, touid, text, type, padding, timeout, MetaMessageType.text);
	}

	@Override
	public boolean sendCustomText(String msgID, String touid, String text, ConvType type, byte[] padding, int timeout)
			throws WChatException {

		return sendTextUniform(msgID, touid, text, type, padding, timeout, MetaMessageType.customtext);
	}

	@Override
	public boolean sendTextExt(String msgID, String touid, String info, ConvType type, byte[] padding, int timeout)
			throws WChatException {

		return sendTextUniform(msgID, touid, info, type, padding, timeout, MetaMessageType.textext);
	}

	@Override
	public boolean sendMixedText(String msgID, String touid, String jsonString, ConvType type, byte[] padding,
                                 int timeout) throws WChatException {

		return sendTextUniform(msgID, touid, jsonString, type, padding, timeout, MetaMessageType.mixed);
	}

	@Override
	public boolean sendVoice(String msgId, String touid, byte[] voice_data, ConvType type, byte[] padding, int timeout)
			throws WChatException {

		if(DebugConfig.DEBUG){
			System.out.println("sound to "+touid);
		}
		CheckUtil.AuthCheck(managerCenter.isAuthed());
		// The int results of the individual checks are summed, and InputLengthCheck judges that
		// total together with padding.
		int total = CheckUtil.StringCheck(msgId, "msgId") + CheckUtil.TouidCheck(touid, managerCenter.getUid(), type)
				+ CheckUtil.ByteArrayCheck(voice_data, "audioData");
		CheckUtil.InputLengthCheck(total, padding);

		timeout = CheckUtil.TimeoutCheck(timeout, 1);
		String fid;
		// Group targets are converted with GroupIdConv.uidTogid after TouidCheck, and the
		// converted ID is used both for the conversation and inside the meta.
		if (ConvType.group == type) {
			touid = GroupIdConv.uidTogid(touid);
		}
		fid = createConversation(touid, type);
		// getIncrementID turns the caller's msgId into the ID that is actually sent.
		WChatMessage.Meta meta = wChatUtil.generatedVoiceMeta(wChatStore.getIncrementID(msgId), touid, voice_data, padding);
		sendMeta(fid, meta, timeout);
		return true;
	}

	/**
	 * Splits the file into slices of managerCenter.getSliceSize() bytes and queues one
	 * MessageEntity per slice on messageQ, then sends a single file meta. It returns the total
	 * slice count even when index limits which slices are queued.
	 */
	@Override
	public int sendFile(String msgId, String touid, String filepath, String filename, MetaMessageType type, int[] index,
                        ConvType convType, byte[] padding, byte[] thumbnail, int timeout) throws WChatException {

		if (DebugConfig.DEBUG) {
			System.out.println("send file request ID:" + msgId + " to " + touid);
		}
		// Unlike sendVoice, the group ID conversion happens here before TouidCheck, so the check
		// sees the converted ID.
		if (ConvType.group == convType) {
			touid = GroupIdConv.uidTogid(touid);
		}
		CheckUtil.AuthCheck(managerCenter.isAuthed());
		int total = CheckUtil.StringCheck(msgId, "msgId") + CheckUtil.StringCheck(filepath, "filepath")
				+ CheckUtil.StringCheck(filename, "filename")
				+ CheckUtil.TouidCheck(touid, managerCenter.getUid(), convType)
				+ CheckUtil.StringCheck(type.toString(), "type") + CheckUtil.StringCheck(filename, "filename");
		CheckUtil.InputLengthCheck(total, padding);

		String fid = createConversation(touid, convType);
		// 需要在发每片消息前生成好
		String fileId = FileID.generateId(managerCenter.getUid(), touid, msgId);

		// index holds 1-based slice numbers to queue. A null index means every slice.
		List<Integer> list = null;
		if (null != index) {
			list = new LinkedList<Integer>();
			for (int j = 0; j < index.length; j++) {
				list.add(index[j]);
			}
		}

		int filePageSize = managerCenter.getSliceSize();

		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(new File(filepath));
			// available() on the freshly opened stream is taken as the file size. The stream is
			// used for nothing else.
			int size = inputStream.available();
			if (DebugConfig.DEBUG) {
				System.out.println("发送文件的大小：" + size);
			}
			// An empty file is rejected with code 606 before any slice is queued or any timeout is
			// registered.
			if (size <= 0) {
				throw new WChatException("发送文件不能为空", 606);
			}

			int mod = size % filePageSize;
			// totalpage就是文件会被分为的总条数
			int totalPage = (0 == mod) ? size / filePageSize : size / filePageSize + 1;
			// TimeoutCheck is given the slice count here, where the single-message senders pass 1.
			timeout = CheckUtil.TimeoutCheck(timeout, totalPage);


			// The incremented ID is registered in timeoutList before any slice is queued, and
			// every slice uses it as its timeout tag, so all slices share one timeout entry.
			msgId = wChatStore.getIncrementID(msgId);
			wChatStore.timeoutList.put(msgId, timeout);
			for (int i = 1; i <= totalPage; i++) {
				if (null == list || list.contains(i)) {
					// Every slice but the last has the full slice size. The last slice gets the
					// remainder: 120000 - 2 * 51200 = 17600 bytes in the example above, or the
					// full slice size when the size divides evenly.
					if (i != totalPage) {
						MessageEntity entity = new MessageEntity();
						entity.setTimeoutTag(msgId);
						entity.setFileEntity(new FileEntity(filepath, filePageSize, i, totalPage, fileId));
						wChatStore.messageQ.put(entity);
					} else {
						MessageEntity entity = new MessageEntity();
						entity.setTimeoutTag(msgId);
						entity.setFileEntity(
								new FileEntity(filepath, size - (totalPage - 1) * filePageSize, i, totalPage, fileId));
						wChatStore.messageQ.put(entity);
					}
				}
			}
			if (DebugConfig.DEBUG) {
				System.out.println("send file size=" + size + " id=" + fileId + " limit=" + totalPage);
			}
			// The meta is sent only after all requested slices have been queued. It carries the
			// same fileId that each FileEntity got, plus the slice size so the receiver can split
			// the file in the same way.
			WChatMessage.Meta meta = wChatUtil.generatedFileMeta(msgId, fileId, touid, type, thumbnail, padding, size, filename,
					filePageSize);
			// sendMeta is given 0 here. The upload's timeout is the one stored in timeoutList
			// under msgId.
			sendMeta(fid, meta, 0);
			return totalPage;
		} catch (IOException e) {
			// A read failure maps to code 606. An interrupted messageQ.put maps to code 608, and
			// slices queued before the interrupt remain queued.
			throw new WChatException("要发送的文件读取失败", e, 606);
		} catch (InterruptedException e) {
			throw new WChatException("sendfile请求返回被中断", e, 608);
		} finally {
			// The stream is closed whether the method succeeds or fails, and an exception from
			// close is ignored.
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Sends only a file meta pointing at an existing fileId. No slices are read or queued, so
	 * filelength and pieceSize must describe the file as it was uploaded.
	 */
	@Override
	public boolean forwardFile(String msgId, String touid, String fileId, String filename, MetaMessageType type,
                               ConvType convType, byte[] padding, byte[] thumbnail, int filelength, int pieceSize, int timeout)
			throws WChatException {

		if (DebugConfig.DEBUG) {
			System.out.println("send file request ID:" + msgId + " to " + touid);
		}
		if (ConvType.group == convType) {
			touid = GroupIdConv.uidTogid(touid);
		}
		CheckUtil.AuthCheck(managerCenter.isAuthed());
		int total = CheckUtil.StringCheck(msgId, "msgId") + CheckUtil.TouidCheck(touid, managerCenter.getUid(), convType)
				+ CheckUtil.StringCheck(fileId, "fileId") + CheckUtil.StringCheck(filename, "filename")
				+ CheckUtil.StringCheck(type.toString(), "type") + CheckUtil.StringCheck(convType.toString(), "convType");
		CheckUtil.InputLengthCheck(total, padding);

		String fid = createConversation(touid, convType);

		timeout = CheckUtil.TimeoutCheck(timeout, 1);
		// A pieceSize of 0 falls back to the configured slice size, the same value sendFile uses.
		if (pieceSize == 0) {
			pieceSize = managerCenter.getSliceSize();
		}
		WChatMessage.Meta meta = wChatUtil.generatedFileMeta(wChatStore.getIncrementID(msgId), fileId, touid, type, thumbnail,
				padding, filelength, filename, pieceSize);
		sendMeta(fid, meta, timeout);
		return true;
	}

	/**
	 * Registers a FileMessage record for fileID and queues one getFile request per needed slice.
	 * The caller's fileLength and pageSize must match how the file was split.
	 */
	@Override
	public boolean downloadFile(String fileID, String localPath, int fileLength, int[] index, int pageSize, int timeout)
			throws WChatException {

		// Returns false without registering anything when fileID is already one of the values in
		// wChatStore.msgIdList.
		if (wChatStore.msgIdList.containsValue(fileID)) {
			return false;
		}
		if (DebugConfig.DEBUG) {
			System.out.println("download：" + fileID + ";length：" + fileLength);
		}
		CheckUtil.AuthCheck(managerCenter.isAuthed());

		int total = CheckUtil.StringCheck(fileID, "fileId") + CheckUtil.StringCheck(localPath, "downloadPath")
				+ CheckUtil.IntCheck(fileLength, "filelengthByte");
		CheckUtil.InputLengthCheck(total, null);

		if (!managerCenter.isConnected()) {
			throw new WChatException("网络启动失败", 610);
		}
		// A pageSize of zero or less falls back to 51200. For example, fileLength 120000 with that
		// default gives mod 17600 and so 3 pages, computed the same way as in sendFile.
		int filePageSize = (pageSize > 0) ? pageSize : 51200;

		int mod = fileLength % filePageSize;
		int totalPage = (0 == mod) ? fileLength / filePageSize : fileLength / filePageSize + 1;
		FileMessage fileMessage = new FileMessage();
		fileMessage.fileId = fileID;
		// The record's msgId field carries the local destination path for this download.
		fileMessage.msgId = localPath;
		fileMessage.fileLength = fileLength;
		fileMessage.limit = totalPage;
		fileMessage.pieceSize = filePageSize;
		fileMessage.hasReveive = new ArrayList<Integer>();
		// The record is stored under fileID before any request is queued, and it replaces any
		// earlier record for the same fileID.
		wChatStore.downloadFileMessage.put(fileID, fileMessage);
		timeout = CheckUtil.TimeoutCheck(timeout, totalPage);
		// The timeout is keyed by fileID, matching the timeout tag set on each queued request.
		wChatStore.timeoutList.put(fileID, timeout);

		List<Integer> list = null;
		if (null != index) {
			list = new LinkedList<Integer>();
			for (int j = 0; j < index.length; j++) {
				list.add(index[j]);
			}
		}
		// totalpage就是文件会被分为的总条数
		for (int i = 1; i <= totalPage; i++) {
			// index selects 1-based page numbers to request, for example {2, 3} to fetch only the
			// last two of 3 pages. A null index requests all pages.
			if (null == list || list.contains(i)) {
				if (DebugConfig.DEBUG) {
					System.out.println("文件:" + fileID + "共" + totalPage + "片的第" + i + "片的下载请求");
				}
				MessageEntity entity = wChatUtil.getFile(fileID, totalPage, i);
				entity.setTimeoutTag(fileID);
				if (DebugConfig.DEBUG) {
					System.out.println(
							"###############################" + " send donwload request " + "###############################");
				}
				try {
					wChatStore.messageQ.put(entity);
				} catch (InterruptedException e) {
					// An interrupt stops queueing partway through. Pages queued earlier stay
					// queued, and the FileMessage stays registered.
					throw new WChatException("downloadFile请求被中断", e, 608);
				}
			}
		}
		return true;
	}

	/**
	 * Like downloadFile, but asks for the whole file with a single getFile(fileID) request. The
	 * record's length, limit and pieceSize are left unset, the timeout is checked for one piece,
	 * and there is no msgIdList check.
	 */
	@Override
	public boolean downloadAllFile(String fileID, String localPath, int timeout) throws WChatException {

		if (DebugConfig.DEBUG) {
			System.out.println("download：" + fileID);
		}
		CheckUtil.AuthCheck(managerCenter.isAuthed());
		int total = CheckUtil.StringCheck(fileID, "fileId") + CheckUtil.StringCheck(localPath, "downloadPath");
		CheckUtil.InputLengthCheck(total, null);

		if (!managerCenter.isConnected()) {
			throw new WChatException("网络启动失败", 610);
		}

		FileMessage fileMessage = new FileMessage();
		fileMessage.fileId = fileID;
		fileMessage.msgId = localPath;
		fileMessage.hasReveive = new ArrayList<Integer>();
		wChatStore.downloadFileMessage.put(fileID, fileMessage);
		timeout = CheckUtil.TimeoutCheck(timeout, 1);
		wChatStore.timeoutList.put(fileID, timeout);

		MessageEntity entity = wChatUtil.getFile(fileID);
		entity.setTimeoutTag(fileID);
		if (DebugConfig.DEBUG) {
			System.out.println(
					"###############################" + " send donwload request " + "###############################");
		}
		try {
			wChatStore.messageQ.put(entity);
		} catch (InterruptedException e) {
			throw new WChatException("downloadFile请求被中断", e, 608);
		}
		return true;
	}

	@Override
	public boolean sendVoiceContinue(String msgId, String touid, String spanId, int spanSequence, boolean endflag,
                                     byte[] voice_data, ConvType convType, byte[] padding, int timeout) throws WChatException {

		if (DebugConfig.DEBUG) {
			System.out.println("sound to " + touid + " continue!");
		}
		CheckUtil.AuthCheck(managerCenter.isAuthed());
		// The sequence number is checked before the other inputs and is not part of the length
		// total.
		CheckUtil.IntCheck(spanSequence, "spanSequenceNo");

		int total = CheckUtil.StringCheck(msgId, "msgId") + CheckUtil.TouidCheck(touid, managerCenter.getUid(), convType)
				+ CheckUtil.StringCheck(spanId, "spanId") + CheckUtil.ByteArrayCheck(voice_data, "audioData");
		CheckUtil.InputLengthCheck(total, padding);

		timeout = CheckUtil.TimeoutCheck(timeout, 1);
		String folderId;
		if (ConvType.group == convType) {
			touid = GroupIdConv.uidTogid(touid);
		}
		folderId = createConversation(touid, convType);
		// On the closing call, -1 is sent in place of the caller's sequence number.
		if (endflag) {
			spanSequence = -1;
		}
		// Each call gets its own incremented message ID. The spanId is what links the pieces of
		// one continuous voice message.
		WChatMessage.Meta meta = wChatUtil.generatedContinuousVoiceMeta(wChatStore.getIncrementID(msgId), touid, spanId, spanSequence,
				voice_data, padding);
		sendMeta(folderId, meta, timeout);
		return true;
	}

	@Override
	public boolean uploadContact(String contacts, String withtag, int timeout) throws WChatException {

		if (DebugConfig.DEBUG) {
			System.out.println("upload contact！");
		}

		// Both strings are required. Unlike the voice and file senders, no AuthCheck runs here.
		int total = CheckUtil.StringCheck(contacts, "contactQuery") + CheckUtil.StringCheck(withtag, "withtag");
		CheckUtil.InputLengthCheck(total, null);

		timeout = CheckUtil.TimeoutCheck(timeout, 1);
		// The contacts string is the request body, sent under WeimiSort.contact.
		return sendCommRequest(contacts, WeimiSort.contact, null, withtag, timeout);
	}


	/**
	 * detail {@link WChatApi#getMtoken()}
	 */
	@Override
	public String getMtoken() throws WChatException {

		CheckUtil.AuthCheck(managerCenter.isAuthed());
		// Prefixes the stored token with "MAuth ". The short* methods build their headers from
		// getToken directly: some add this prefix, and some send the bare token.
		return "MAuth " + managerCenter.getToken();
	}

	@Override
	public String getXWVersionInfo() {

		return managerCenter.getUseragent();
	}

	/**
	 * detail {@link WChatApi#sendNoticeMessage(String, int, String)}
	 */
	@Override
	public boolean sendNoticeMessage(String touid, int type, String content) throws WChatException {

		// The notice body is JSON with the sender taken from managerCenter and the caller's
		// recipient, numeric type and content.
		JsonBuilder jsonBuilder = new JsonBuilder();
		jsonBuilder.append("from", managerCenter.getUid());
		jsonBuilder.append("to", touid);
		jsonBuilder.append("type", type);
		jsonBuilder.append("content", content);
		// The JSON travels as UTF-8 under WeimiSort.notice.
		byte[] requestBytes = WeimiUtil.generateRequestEntity("18", WeimiSort.notice,
				ByteString.copyFromUtf8(jsonBuilder.flip().toString()), null);
		MessageEntity entity = new MessageEntity(requestBytes);
		if (DebugConfig.DEBUG) {
			System.out.println("########send noticemessage request ##############");
		}
		// The connection is checked only after the entity is built. When offline, this throws with
		// code 610, while an interrupted put returns false instead of throwing.
		if (!managerCenter.isConnected()) {
			throw new WChatException("网络启动失败", 610);
		}

		try {
			wChatStore.messageQ.put(entity);
		} catch (InterruptedException e) {
			if (DebugConfig.DEBUG) {
				System.out.println("sending notice message broken!");
			}
			return false;
		}
		return true;
	}

	/**
	 * detail {@link WChatApi#getUID()}
	 */
	@Override
	public String getUID() {

		return managerCenter.getUid();
	}

	/**
	 * Toggles rather than sets, so two calls restore the previous mode.
	 */
	public void setIsShort() {
		this.isShort=!isShort;
	}

	@Override
	public void active() {
		doActive();
	}

	/*************************************短链接*****************************************/

	@Override
	public NetworkType getNetworkType() {
		return managerCenter.getNetworkType();
	}


	@Override
	public boolean shortPushShowUser(HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		// Uses an absolute http URL built from getServerIp, and sends the bare token, without the
		// MAuth prefix, as Authorization.
		return shortConnect.shortConnect("http://" + managerCenter.getServerIp() + "/push/ios/subscribe/show",
				header,"user_id="+managerCenter.getUid(), RequestType.GET, null,
				null, httpCallback, timeout);
	}

	@Override
	public boolean shortPushCreate(String starttime, String endtime, HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		// device_token is "android-" plus the device udid, encoded with the platform default
		// charset. The start and end times go through encodeParam as UTF-8.
		String param = "user_id="+managerCenter.getUid()+"&data_type=63&device_token="+
				URLEncoder.encode("android-"+managerCenter.getUdid())+"&start_time="+encodeParam(starttime)+"&end_time="+encodeParam(endtime);
		return shortConnect .shortConnect("http://" + managerCenter.getServerIp() + "/push/ios/subscribe/create",
				header,param, RequestType.GET, null,
				null, httpCallback, timeout);
	}

	@Override
	public boolean shortPushCancel(HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		// Sends an empty device_token to the same subscribe/create path that shortPushCreate uses.
		String param = "user_id="+managerCenter.getUid()+"&data_type=63&device_token=";
		return shortConnect .shortConnect("http://" + managerCenter.getServerIp() + "/push/ios/subscribe/create",
				header,param, RequestType.GET, null,
				null, httpCallback, timeout);
	}

	@Override
	public boolean shortAddBlack(String blackfriend, HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		String param = "uid=" + encodeParam(blackfriend);
		// Unlike the push methods, the path here is relative and is handed to shortConnect as
		// given.
		return shortConnect.shortConnect("/graph/blacklist/add", header, param, RequestType.POST, null, null,
				httpCallback, timeout);
	}

	@Override
	public boolean shortDelBlack(String blackfriend, HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		String param = "uid=" + encodeParam(blackfriend);
		return shortConnect.shortConnect("/graph/blacklist/delete", header, param, RequestType.POST, null, null,
				httpCallback, timeout);
	}

	@Override
	public boolean shortGetBlack(HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		// Requests the list with a fixed count of 1000.
		String param = "count=1000";
		return shortConnect.shortConnect("/graph/blacklist", header, param, RequestType.GET, null, null, httpCallback,
				timeout);
	}

	@Override
	public boolean shortGetHistoryByTime(String toId, long timestamp, int count, ConvType type, HttpCallback httpCallback, int timeout) {

		Map<String, String> header = new HashMap<>();
		header.put("Authorization", managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		// The MAuth token also goes into the query string, not encoded, while the header carries
		// the bare token. The conversation type is sent as the enum constant's name.
		String params = "token=MAuth " + managerCenter.getToken() + "&uId=" + managerCenter.getUid() + "&tId=" + encodeParam(toId) + "&num="
				+ count + "&type=" + type.name();
		// A timestamp of 0 leaves the parameter out.
		if (timestamp!=0){
			params+="&timestamp="+timestamp;
		}

		return shortConnect.shortConnect(managerCenter.getHistoryServerIp() + "/getHistoryMessage", header, params, RequestType.GET,
				null, null, httpCallback, timeout);
	}

	@Override
	public boolean shortGroupCreate(HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		String param = "props={\"related_object_type\":\"opensdk\"}";
		// The props JSON is sent unencoded. HttpCallBackProxy with key "gid" reduces the response,
		// so the caller's onResponse receives just the new group's gid string.
		return shortConnect.shortConnect("/group/create", header, param, RequestType.POST, null, null, new HttpCallBackProxy(httpCallback, "gid"), timeout);
	}

	@Override
	public boolean shortGroupuserAdd(long gid, String uids, HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		// uids is encoded with the platform default charset here, while shortGroupuserDel uses
		// encodeParam.
		String param = "gid=" + gid + "&uids="+ URLEncoder.encode(uids);
		return shortConnect.shortConnect("/groupuser/add", header, param, RequestType.POST, null, null, httpCallback, timeout);
	}

	@Override
	public boolean shortGroupuserDel(long gid, String uids, HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		String param = "gid=" + gid + "&uids=" + encodeParam(uids);
		return shortConnect.shortConnect("/groupuser/del_batch", header, param, RequestType.POST, null, null, httpCallback, timeout);
	}

	@Override
	public boolean shortGroupuserList(long gid, HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		String param = "gid=" + gid;
		// The proxy turns result.roles into a list of role ids. For example, roles
		// [{"id":"7"},{"id":"9"}] reach the caller as "[7, 9]".
		return shortConnect.shortConnect("/groupuser/list", header, param, RequestType.GET, null, null, new HttpCallBackProxy(httpCallback, "roles"), timeout);
	}

	@Override
	public boolean shortGroupList(String uid, HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		// Category filters are fixed at 0. The proxy forwards only the gid of each group, such as
		// "[11, 12]".
		String param = "uid=" + encodeParam(uid) + "&showtype=1" + "&cat1=" + 0 + "&cat2=" + 0 + "&cat3=" + 0;
		return shortConnect.shortConnect("/group/list", header, param, RequestType.GET, null, null, new HttpCallBackProxy(httpCallback, "groups"), timeout);
	}

	@Override
	public boolean shortExitGroup(long gid, HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		// Removes the current user, taken from managerCenter, from the group.
		String param = "gid=" + gid + "&uid=" + managerCenter.getUid();
		return shortConnect.shortConnect("/groupuser/del", header, param, RequestType.POST, null, null, httpCallback, timeout);
	}

	/**
	 * A null value becomes the text "null" through String.valueOf, so it is sent literally. If
	 * UTF-8 is unsupported, encoding falls back to the platform-default URLEncoder.encode.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return String.valueOf(value);
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return URLEncoder.encode(value);
		}
	}

	/**
	 * Wraps the caller's callback and reduces a JSON response to one string chosen by jsonKey
	 * before forwarding it. Errors and history lists pass straight through.
	 */
	private class HttpCallBackProxy implements HttpCallback {
		private final HttpCallback callback;
		/**
		 * Stays null when the response has no "result" key or jsonKey is none of gid, roles or
		 * groups. onResponse then forwards null.
		 */
		private String result;
		private final String jsonKey;

		public HttpCallBackProxy(HttpCallback callback, String jsonKey) {
			this.callback = callback;
			this.jsonKey = jsonKey;
		}

		@Override
		public void onResponse(String response) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				String sResult = "result";
				if (jsonObject.has(sResult)) {
					if("gid".equals(jsonKey)){
						// For "gid", the value under "result" is read as a string and parsed again
						// as its own JSONObject. A missing gid leaves result null.
						JSONObject resultObject = new JSONObject(jsonObject.getString(sResult));
						if(resultObject.has(jsonKey)){
							this.result = resultObject.getString(jsonKey) ;
						}
					} else if("roles".equals(jsonKey)){
						// For "roles" and "groups", each array element's id or gid is collected.
						// The list's toString gives a bracketed, comma-separated form.
						List<String> list = new ArrayList<>();
						JSONArray array = jsonObject.getJSONObject(sResult).getJSONArray("roles");
						for(int i =0;i<array.length();i++){
							list.add(array.getJSONObject(i).getString("id"));
						}
						this.result = list.toString();
					} else if("groups".equals(jsonKey)){
						List<String> list = new ArrayList<>();
						JSONArray array = jsonObject.getJSONObject(sResult).getJSONArray("groups");
						for(int i =0;i<array.length();i++){
							list.add(array.getJSONObject(i).getString("gid"));
						}
						this.result = list.toString() ;
					}
				}
			} catch (Exception e) {
				// Any parse or lookup failure goes to onError, and onResponse is then not called.
				callback.onError(e);
				return;
			}

			callback.onResponse(result);
		}

		@Override
		public void onResponseHistory(List<HistoryMessage> historyMessage) {
			callback.onResponseHistory(historyMessage);
		}

		@Override
		public void onError(Exception e) {
			callback.onError(e);
		}
	}

	@Override
	public void recordEvent(String key, int count) {
		// The recordEvent overloads forward their arguments unchanged to the shared analytics
		// instance.
		Countly.sharedInstance().recordEvent(key, count);
	}

	@Override
	public void recordEvent(String key, int count, double sum) {
		Countly.sharedInstance().recordEvent(key, count, sum);

	}

	@Override
	public void recordEvent(String key, Map<String, String> segmentation, int count) {
		Countly.sharedInstance().recordEvent(key, segmentation, count);

	}

	@Override
	public void recordEvent(String key, Map<String, String> segmentation, int count, double sum) {
		Countly.sharedInstance().recordEvent(key, segmentation, count, sum);

	}

	@Override
	public void recordImgBytes(long bytes) {

	}

	@Override
	public void recordOthersBytes(long bytes) {

	}

	@Override
	public void recordThirdpartyBytes(long bytes) {

	}

	/***************************************************Conference************************************************************************/

	@Override
	public void conferenceRequestRoom(String groupid){
		// Each conference method builds a JSON command whose cmd comes from CmdType and hands it
		// to sendConferenceCommand. A JSONException is only printed, and whatever was filled in is
		// still sent.
		JSONObject json = new JSONObject();

		try {
			json.put("cmd", CmdType.requesRoom);
			json.put("from", managerCenter.getUid());
			json.put("groupid",groupid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendConferenceCommand(json.toString());
	}

	@Override
	public void conferenceInviteUsers(List userlist, String groupid, String roomid, String key){
		JSONObject json = new JSONObject();

		try {
			json.put("cmd", CmdType.inviteUsers);
			// "to" is a comma-joined uid string, and "room" is nested as an object holding id and
			// key.
			json.put("to",userList2String(userlist));
			json.put("groupid", groupid);
			json.putOpt("room", roomJson(roomid, key));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendConferenceCommand(json.toString());
	}

	@Override
	public void conferenceKick(List userlist, String roomid){
		JSONObject json = new JSONObject();

		try {
			json.put("cmd", CmdType.kick);
			// Here "uid" is the comma-joined list and "room" is the bare room id, unlike the
			// nested room object used for invites.
			json.put("uid", userList2String(userlist));
			json.put("room",roomid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendConferenceCommand(json.toString());
	}

	@Override
	public void conferenceMute(List userlist, String roomid) {
		JSONObject json = new JSONObject();

		try {
			json.put("cmd", CmdType.mute);
			json.put("uid", userList2String(userlist));
			json.put("room", roomid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendConferenceCommand(json.toString());
	}

	@Override
	public void conferenceUnmute(List userlist, String roomid){
		JSONObject json = new JSONObject();

		try {
			json.put("cmd", CmdType.unmute);
			json.put("uid", userList2String(userlist));
			json.put("room", roomid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendConferenceCommand(json.toString());
	}

	@Override
	public void conferenceRoommateList(String roomId, String groupid) {
		JSONObject json = new JSONObject();

		try {
			json.put("cmd", CmdType.list);
			json.put("room", roomId);
			// The roommate list request also carries the current user's uid and the group id.
			json.put("uid", managerCenter.getUid());
			json.put("groupid",groupid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendConferenceCommand(json.toString());
	}

	/**
	 * Joins the elements with commas and no trailing comma: a list of a, b, c gives "a,b,c". An
	 * empty list gives "". Each element is appended through String.valueOf.
	 */
	private String userList2String(List userlist) {
		StringBuilder uidlist = new StringBuilder();
		int count = userlist.size();
		for (int i = 0; i < count; i++) {
			if (i == count - 1) {
				uidlist.append(userlist.get(i));
			} else {
				uidlist.append(userlist.get(i)).append(",");
			}
		}
		return uidlist.toString();
	}

	/**
	 * A JSONException here is swallowed, so the returned object may be empty.
	 */
	private JSONObject roomJson(String roomid, String key) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", roomid);
			json.put("key", key);
		} catch (JSONException e) {
		}
		return json;
	}

	/**
	 * Any failure, including an interrupted put, returns false. The conference methods above do
	 * not use this result.
	 */
	private boolean sendConferenceCommand(String command) {
		try {
			byte[] requestBytes = WeimiUtil.generateRequestEntity("Conference",
					WeimiSort.conference, ByteString.copyFromUtf8(command), null);
			MessageEntity entity = new MessageEntity(requestBytes);
			wChatStore.messageQ.put(entity);
			return true;
		} catch (Exception e) {
			return false;
		}
	}




	/******************************
	 * 免打扰群同步消息：synckey 为群ID + 收到的最后一条消息ID，为空时使用 TAG_SYNC_KEY。
	 **/
	@Override
	public void syncShieldMsg(String groupId, String synckey) throws WChatException {
		// The folder ID combines the current uid with the converted group ID, so callers pass the
		// group ID in uid form.
		String folderId = FolderID.onGroup(managerCenter.getUid(), GroupIdConv.uidTogid(groupId));

		String keyString = null;
		// A null synckey falls back to wChatStore.TAG_SYNC_KEY. Otherwise the key is rebuilt
		// against this folder.
		if (null == synckey) {
			keyString = wChatStore.TAG_SYNC_KEY;
		} else {
			keyString = generationSyncKey(folderId, synckey, ".+");
		}
		wChatUtil.sync(folderId, keyString);
	}

	@Override
	public void enterShieldGroup(String gid) {
		// Stores the converted ID. exitShieldGroup removes the same converted form, so both must
		// be given the same input form.
		wChatStore.shieldGroupId.add(GroupIdConv.uidTogid(gid));
	}

	@Override
	public void exitShieldGroup(String gid) {
		wChatStore.shieldGroupId.remove(GroupIdConv.uidTogid(gid));
	}

	/**
	 * Keeps only the part after the last hyphen and prefixes the folder ID and tag. For example,
	 * "f1-m2-99" becomes folderId + ".+" + "99". A key without a hyphen is returned unchanged,
	 * without the folder ID.
	 */
	private String generationSyncKey(String folderId, String key, String syncKeyTag) {
		if (key.contains("-")) {
			// 分离folderid 和 msgkey
			String[] temp = key.split("-");
			String id = temp[temp.length - 1];
			return folderId + syncKeyTag + id;
		} else {
			return key;
		}
	}


	@Override
	public boolean enterChatRoom(String gid, HttpCallback callback, int timeout) throws WChatException {


		// Goes through commonInterface, so the isShort mode picks the transport. The "roomlogin"
		// tag is only used on the long-connection path.
		return commonInterface("/group/studio/room/login", "gid="+encodeParam(gid),
				RequestType.POST, ServerType.weimiPlatform, null, null, "roomlogin", callback,timeout);
	}

	@Override
	public boolean exitChatRoom(String gid, HttpCallback callback, int timeout) throws WChatException {

		return commonInterface("/group/studio/room/quit", "gid="+encodeParam(gid),
				RequestType.POST, ServerType.weimiPlatform, null, null,  "roomquit", callback,timeout);
	}

	@Override
	public boolean shortCreateRoom(String name,  HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		// Creates the group with cat1 set to 3, the same value shortRoomList filters on.
		String param = "name=" + encodeParam(name) + "&cat1="+3;
		return shortConnect.shortConnect("/group/create", header, param, RequestType.POST, null, null, httpCallback, timeout);
	}

	@Override
	public boolean shortDeleteRoom(String gid,  HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		String param = "gid=" + encodeParam(gid);
		return shortConnect.shortConnect("/group/del", header, param,RequestType.POST, null, null, httpCallback, timeout);
	}

	@Override
	public boolean shortEnterRoom(String gid, String thirdUid,  HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		// Uses a Bearer header built from getAccessToken instead of the MAuth token.
		header.put("Authorization", "Bearer " + managerCenter.getAccessToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		String param = "gid=" + encodeParam(gid) + "&thirdUid="+encodeParam(thirdUid);
		return shortConnect.shortConnect("/group/chat/room/login", header, param, RequestType.POST, null, null, httpCallback, timeout);
	}

	@Override
	public boolean shortEnterRoom2(String lid, String thirdUid, HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		// lid is sent under the gid key to the groupapply add_to_topic path. The if only passes
		// shortConnect's result through.
		String param = "gid=" + encodeParam(lid)  ;
		if(!shortConnect.shortConnect("/groupapply/add_to_topic", header, param, RequestType.POST, null, null, httpCallback, timeout)){
			return false;
		}
		return true;
	}

	@Override
	public boolean shortExitRoom(String gid, String thirdUid, HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		String param = "gid=" + encodeParam(gid) + "&thirdUid="+encodeParam(thirdUid);
		return shortConnect.shortConnect("/group/chat/room/quit", header, param, RequestType.POST, null, null, httpCallback, timeout);
	}

	@Override
	public boolean shortExitRoom2(String lid, String thirdUid, HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		String param = "gid=" + encodeParam(lid) ;
		// Posts to the same studio quit path as exitChatRoom, but always over shortConnect.
		return shortConnect.shortConnect("/group/studio/room/quit", header, param, RequestType.POST, null, null, httpCallback, timeout);
	}

	@Override
	public boolean shortRoomList(String uid, HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		String param = "uid=" + encodeParam(uid) + "&showtype=1" + "&cat1=" + 3 + "&cat2=" + 0 + "&cat3=" + 0;
		// Lists only groups with cat1 3. The response is reduced to gids by the same proxy as
		// shortGroupList.
		return shortConnect.shortConnect("/group/list", header, param, RequestType.GET, null, null, new HttpCallBackProxy(httpCallback, "groups"), timeout);
	}

	@Override
	public boolean shortRoomUserList(String gid,  HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		String param = "gid=" + encodeParam(gid)  ;
		return shortConnect.shortConnect("/groupuser/get_chat_room_user_list", header, param, RequestType.GET, null, null, httpCallback, timeout);
	}

	@Override
	public boolean shortUsersGag(String uids, boolean isGag, String gid,  HttpCallback httpCallback, int timeout) {
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		// isGag is sent as the text "true" or "false" under status.
		String param = "uids=" + encodeParam(uids) + "&status="+isGag+"&gid="+encodeParam(gid);
		return shortConnect.shortConnect("/groupuser/set_chat_gag", header, param, RequestType.POST, null, null, httpCallback, timeout);
	}

	@Override
	public boolean createGroup(String name,String intro,int type,int status,HttpCallback httpCallback, int timeout){
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		// intro is sent under the key "intra", type under cat1 and status under cat2.
		String param = "name=" + encodeParam(name) + "&intra=" + encodeParam(intro)+ "&cat1="+type+"&cat2="+status;
		return shortConnect.shortConnect("/group/create", header, param, RequestType.POST, null, null, httpCallback, timeout);
	}

	@Override
	public boolean getGroupInfo(long gid, HttpCallback httpCallback, int timeout){
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		String param = "gid=" + gid;
		return shortConnect.shortConnect("/group/show", header, param, RequestType.GET, null, null, httpCallback, timeout);
	}

	@Override
	public boolean modifyGroupInfo(long gid, String name, String intro, int type,HttpCallback httpCallback, int timeout){
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		// Uses the same key mapping as createGroup: type goes to cat1 and intro to intra.
		String param = "gid=" + gid + "&name="+encodeParam(name)+"&cat1="+type+"&intra="+encodeParam(intro);
		return shortConnect.shortConnect("/group/update_basic", header, param, RequestType.POST, null, null, httpCallback, timeout);
	}

	@Override
	public boolean applyAddGroup(long gid,String msg,HttpCallback httpCallback, int timeout){
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		// The application message is encoded with encodeParam, so a null msg is sent as "null".
		String param = "gid=" + gid + "&msg="+encodeParam(msg);
		return shortConnect.shortConnect("/groupapply/add", header, param, RequestType.POST, null, null, httpCallback, timeout);
	}

	@Override
	public boolean getGroupList(long uid, String cat1,String cat2, HttpCallback httpCallback, int timeout){
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		// The category filters are taken as strings and encoded. The raw response goes to the
		// callback without a proxy.
		String param = "uid=" + uid + "&showtype=1" + "&cat1="+encodeParam(cat1) + "&cat2="+encodeParam(cat2) + "&cat3="+0;
		return shortConnect.shortConnect("/group/list", header, param, RequestType.GET, null, null, httpCallback, timeout);
	}

	@Override
	public boolean groupuserList(long gid, int role,int count, HttpCallback httpCallback, int timeout){
		Map<String, String> header = new HashMap<>();
		header.put("Authorization", "MAuth " + managerCenter.getToken());
		header.put("X-WVersion", managerCenter.getUseragent());
		header.put("X-Client-ID", managerCenter.clientId);
		// Unlike shortGroupuserList, this passes role and count and forwards the raw response
		// without reducing it to ids.
		String param = "gid=" + gid + "&role="+role + "&count="+count;
		return shortConnect.shortConnect("/groupuser/list", header, param, RequestType.GET, null, null, httpCallback, timeout);
	}
	
}
