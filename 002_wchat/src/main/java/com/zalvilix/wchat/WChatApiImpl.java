/*
 * Implements the SDK's public chat API on top of BasicImpl, sharing its managerCenter session
 * state, its wChatStore queues and its shortConnect HTTP client. The registration methods call
 * initSDK before authenticating; the auth methods fill managerCenter with credentials and then
 * call authWChat. Message and file methods validate input through CheckUtil, map group ids with
 * GroupIdConv, open a folder with createConversation, swap in an id from wChatStore.getIncrementID
 * and pass a Meta to sendMeta. File slices, downloads, notices and conference commands are queued
 * as MessageEntity objects on a wChatStore message queue, and timeouts are stored in timeoutList
 * under the same tag. Most "short" and group methods build an Authorization, X-WVersion and
 * X-Client-ID header map and call shortConnect directly, while commonInterfaceBase picks between
 * HTTP and the long connection using the isShort flag.
 */
package com.zalvilix.wchat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalvilix.wchat.countly.Countly;
import com.zalvilix.wchat.countly.DataBaseManager;
import com.zalvilix.wchat.countly.OpenUDIDManager;
import com.zalvilix.wchat.data.AuthResultData;
import com.zalvilix.wchat.message.CmdType;
import com.zalvilix.wchat.message.ConvType;
import com.zalvilix.wchat.message.FileMessage;
import com.zalvilix.wchat.message.HistoryMessage;
import com.zalvilix.wchat.message.NetworkType;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.protobuf.ByteString;
import com.zalvilix.wchat.protocol.FileID;
import com.zalvilix.wchat.protocol.FolderID;
import com.zalvilix.wchat.protocol.MetaMessageType;
import com.zalvilix.wchat.protocol.WChatMessage;
import com.zalvilix.wchat.protocol.WeimiSort;
import com.zalvilix.wchat.util.CheckUtil;
import com.zalvilix.wchat.util.DebugConfig;
import com.zalvilix.wchat.util.FileEntity;
import com.zalvilix.wchat.util.HttpCallback;
import com.zalvilix.wchat.util.JsonBuilder;
import com.zalvilix.wchat.util.MessageEntity;
import com.zalvilix.wchat.util.SystemUtil;
import com.zalvilix.wchat.util.WChatStore;
import com.zalvilix.wchat.util.WChatUtil;
import com.zalvilix.wchat.util.WeimiUtil;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WChatApiImpl extends BasicImpl implements WChatApi {

	/**
	 * Chooses the commonInterfaceBase path: true, the default, sends the request directly over
	 * HTTP through shortConnect; false wraps it as JSON and sends it over the long connection.
	 * setIsShort flips the flag.
	 */
	private boolean isShort = true;

	/**
	 * Reads versionName of the host package so initSDK can report the app version; if the lookup
	 * throws, it prints the stack trace and falls back to "1.0".
	 */
	private String getVersion(Context act) {
		try {
			PackageManager manager = act.getPackageManager();
			PackageInfo info = manager.getPackageInfo(act.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "1.0";
		}
	}

	/**
	 * Calls initSDK with device info, version and the production ServerType, sets the provider,
	 * then hands off to a five-argument OauthUser overload that differs from the four-argument
	 * method below. A timeout of 0 becomes 60; any other value is passed on unchanged.
	 */
	@Override
	public AuthResultData registerApp(Context act, String token,
			String clientID, String clientSecret, int timeout) throws WChatException {
		initSDK(act, prepareForDeviceInfo(), getVersion(act), ServerType.weimiPlatform, "cn", "weibo", clientID);
		managerCenter.setProvider("weimi");
		return OauthUser(token, clientID, clientSecret, true,
				(timeout == 0) ? 60 : timeout);
	}

	/**
	 * Same sequence as registerApp, except that initSDK gets ServerType.weimiTestPlatform, so the
	 * session points at the test platform.
	 */
	@Override
	public AuthResultData testRegisterApp(Context act, String token,
			String clientID, String clientSecret, int timeout) throws WChatException {
		initSDK(act, prepareForDeviceInfo(), getVersion(act), ServerType.weimiTestPlatform, "cn", "weibo", clientID);
		managerCenter.setProvider("weimi");
		return OauthUser(token, clientID, clientSecret, true,
				(timeout == 0) ? 60 : timeout);

	}

	@Override
	public boolean logout() {
		return super.logout();
	}

	/**
	 * Only closes the socket through the base class's disconnectSocket and returns its result; it
	 * sends nothing itself.
	 */
	@Override
	public boolean frontReceiveMsg() {
		return super.disconnectSocket();

	}

	/**
	 * Logs in with username and password. isBackground is set before the authed check, so a repeat
	 * call still updates the receive flag even though it then returns AuthResultData(true, null)
	 * without checking or storing the new credentials.
	 */
	@Override
	public AuthResultData authUser(String username, String password,
			boolean receiveMessage, int timeout) throws WChatException {

		managerCenter.isBackground = receiveMessage;

		if (managerCenter.isAuthed()) {
			return new AuthResultData(true, null);
		}
		managerCenter.checkDeviceInfo();

		CheckUtil.StringCheck(username, "username");
		CheckUtil.StringCheck(password, "password");
		// The second argument is 2 for login, 1 for single-message sends and the slice count for
		// file transfers; CheckUtil decides how it combines with the caller's timeout.
		timeout = CheckUtil.TimeoutCheck(timeout, 2);

		// Credentials, auth type, provider and the oauth flag must all be in managerCenter before
		// authWChat runs, because authWChat takes its login data from there.
		managerCenter.setUsernamePassword(username, password);
		managerCenter.setAuthType("WBasic");
		managerCenter.setProvider("weimi");
		managerCenter.setOauth(false);

		return authWChat("3", timeout);
	}

	/**
	 * Validates and stores the new credentials in managerCenter only; nothing is sent from here,
	 * so they take effect on the next authentication that reads them.
	 */
	@Override
	public void resetPassword(String username, String password)
			throws WChatException {
		CheckUtil.StringCheck(username, "username");
		CheckUtil.StringCheck(password, "password");
		managerCenter.setUsernamePassword(username, password);
	}

	/**
	 * Token login. Only the token is checked, so refreshToken may be null and is stored as given.
	 * It uses the "WOAuth" auth type, sets oauth to true and calls authWChat with "4" instead of
	 * the "3" used by authUser.
	 */
	@Override
	public AuthResultData OauthUser(String token, String refreshToken,
			boolean receiveMessage, int timeout) throws WChatException {

		managerCenter.isBackground = receiveMessage;

		if (managerCenter.isAuthed()) {
			return new AuthResultData(true, null);
		}

		managerCenter.checkDeviceInfo();

		CheckUtil.StringCheck(token, "token");
		timeout = CheckUtil.TimeoutCheck(timeout, 2);

		managerCenter.setOtoken(token);
		managerCenter.setRefreshToken(refreshToken);
		managerCenter.setAuthType("WOAuth");
		managerCenter.setProvider("weibo");
		managerCenter.setOauth(true);

		return authWChat("4", timeout);
	}

	/**
	 * Same as OauthUser, plus an unchecked openid stored on managerCenter, with a different
	 * provider value. The auth type and the authWChat argument match OauthUser.
	 */
	@Override
	public AuthResultData WeixinAuthUser(String token, String refreshToken,
			String openid, boolean receiveMessage, int timeout)
			throws WChatException {
		managerCenter.isBackground = receiveMessage;
		if (managerCenter.isAuthed()) {
			return new AuthResultData(true, null);
		}
		managerCenter.checkDeviceInfo();

		CheckUtil.StringCheck(token, "token");

		timeout = CheckUtil.TimeoutCheck(timeout, 2);

		managerCenter.setOtoken(token);
		managerCenter.setRefreshToken(refreshToken);
		managerCenter.setOpenId(openid);
		managerCenter.setAuthType("WOAuth");
		managerCenter.setProvider("weixin");
		managerCenter.setOauth(true);
		return authWChat("4", timeout);
	}

	/**
	 * All three commonInterface overloads funnel into commonInterfaceBase. This one passes neither
	 * extra headers nor a callback; the next passes only a callback and the third only extra
	 * headers.
	 */
	@Override
	public boolean commonInterface(String url, String jsonparam,
			RequestType requestType, ServerType serverType, String filekey,
			byte[] filebyte, String withtag, int timeout)
			throws WChatException {
		return commonInterfaceBase(url, jsonparam, requestType, serverType,
				filekey, filebyte, withtag, null, null, timeout);
	}

	@Override
	public boolean commonInterface(String url, String jsonparam,
			RequestType requestType, ServerType serverType, String filekey,
			byte[] filebyte, String withtag, HttpCallback callBack, int timeout)
			throws WChatException {
		return commonInterfaceBase(url, jsonparam, requestType, serverType,
				filekey, filebyte, withtag, null, callBack, timeout);
	}

	@Override
	public boolean commonInterface(String url, String jsonparam,
			RequestType requestType, ServerType serverType, String filekey,
			byte[] filebyte, String withtag, Map<String, String> extHeader,
			int timeout) throws WChatException {
		return commonInterfaceBase(url, jsonparam, requestType, serverType,
				filekey, filebyte, withtag, extHeader, null, timeout);
	}

	/**
	 * 第三方轻量级接口基础函数
	 */
	private boolean commonInterfaceBase(String url, String jsonparam,
			RequestType requestType, ServerType serverType, String filekey,
			byte[] filebyte, String withtag, Map<String, String> extHeader,
			HttpCallback callBack, int timeout) throws WChatException {
		// HTTP path. Authorization is added only when already authenticated, so unauthenticated
		// calls still go out with the version and client headers. extHeader is merged last, so a
		// caller key such as "Authorization" replaces the default value.
		if (isShort) {
			Map<String, String> Header = new HashMap<String, String>();
			if (managerCenter.isAuthed()) {
				Header.put("Authorization", getMtoken());
			}

			Header.put("accept-encoding", "gzip,deflate");
			Header.put("X-WVersion", managerCenter.getUseragent());
			Header.put("X-Client-ID", managerCenter.clientId);
			if (extHeader != null && extHeader.size() != 0) {
				Header.putAll(extHeader);
			}
			return shortConnect.shortConnect(url, Header, jsonparam, requestType,
					filekey, filebyte, callBack, timeout);
		} else {
			// Long-connection path: auth, url and both enums are required. Any non-empty filebyte
			// forces RequestType.MUTIPART and makes filekey mandatory, whatever requestType the
			// caller passed.
			CheckUtil.AuthCheck(managerCenter.isAuthed());
			CheckUtil.StringCheck(url, "url");
			CheckUtil.ObjectCheck(requestType, "requestType");
			CheckUtil.ObjectCheck(serverType, "serverType");
			if (filebyte != null && filebyte.length > 0) {
				CheckUtil.StringCheck(filekey, "fileParam");
				requestType = RequestType.MUTIPART;
			}
			// The request description travels as JSON built by commonJson, while the raw file
			// bytes and withtag go to sendCommRequest as separate arguments.
			String authJsonString = commonJson(url, jsonparam, filekey,
					requestType, serverType);
			return sendCommRequest(authJsonString,
					WeimiSort.appproxy, filebyte, withtag,
					timeout);
		}

	}

	/**
	 * Builds the proxy request JSON with url, requestType.get() and serverType.get(). The params
	 * and fileParam keys are present only when non-null, so a null jsonparam and null filekey
	 * leave exactly three keys.
	 */
	private static String commonJson(String baseUrl, String jsonparam,
			String filekey, RequestType requestType, ServerType serverType) {
		JsonBuilder json = new JsonBuilder();

		json.append("url", baseUrl);
		json.append("requestType", requestType.get());
		json.append("serverType", serverType.get());
		if (jsonparam != null)
			json.append("params", jsonparam);
		if (filekey != null)
			json.append("fileParam", filekey);

		return json.flip().toString();
	}

	/**
	 * The five text senders differ only in the MetaMessageType they pass to sendTextUniform: text,
	 * emotion, customtext, textext and mixed. Validation, group mapping and sending all happen
	 * there.
	 */
	@Override
	public boolean sendText(String requestId, String uid, String text,
			ConvType converstionType, byte[] padding, int timeout)
			throws WChatException {
		return sendTextUniform(requestId, uid, text, converstionType, padding,
				timeout, MetaMessageType.text);
	}

	@Override
	public boolean sendEmojiText(String requestId, String uid, String text,
			ConvType converstionType, byte[] padding, int timeout)
			throws WChatException {
		return sendTextUniform(requestId, uid, text, converstionType, padding,
				timeout, MetaMessageType.emotion);
	}

	@Override
	public boolean sendCustomText(String requestId, String uid, String text,
			ConvType converstionType, byte[] padding, int timeout)
			throws WChatException {
		return sendTextUniform(requestId, uid, text, converstionType, padding,
				timeout, MetaMessageType.customtext);
	}

	/**
	 * The JSON string is passed through as the text body; no parsing or validation of its JSON
	 * happens here.
	 */
	@Override
	public boolean sendTextExt(String requestId, String uid,
			String jsonTextString, ConvType converstionType, byte[] padding,
			int timeout) throws WChatException {
		return sendTextUniform(requestId, uid, jsonTextString, converstionType,
				padding, timeout, MetaMessageType.textext);
	}

	@Override
	public boolean sendMixedText(String requestId, String uid, String text,
			ConvType converstionType, byte[] padding, int timeout)
			throws WChatException {

		return sendTextUniform(requestId, uid, text, converstionType, padding,
				timeout, MetaMessageType.mixed);
	}

	/**
	 * Sends one complete voice clip as a single Meta. The order is auth check, input checks,
	 * timeout, group id mapping, conversation folder, new request id, and then send.
	 */
	@Override
	public boolean sendVoice(String requestId, String uid, byte[] voice,
			ConvType converstionType, byte[] padding, int timeout)
			throws WChatException {

		if (DebugConfig.DEBUG)
			System.out.println("sound to " + uid);

		CheckUtil.AuthCheck(managerCenter.isAuthed());

		// Each CheckUtil check returns the length it measured. The sum and the padding go to
		// InputLengthCheck so that the payload as a whole is bounded, not each field alone.
		int inputDataLength = 0;
		inputDataLength += CheckUtil.StringCheck(requestId, "msgId");
		inputDataLength += CheckUtil.TouidCheck(uid, managerCenter.getUid(),
				converstionType);
		inputDataLength += CheckUtil.ByteArrayCheck(voice, "audioData");
		CheckUtil.InputLengthCheck(inputDataLength, padding);

		timeout = CheckUtil.TimeoutCheck(timeout, 1);

		// The group conversion comes after TouidCheck here, so the check sees the caller's id;
		// sendFile converts before checking.
		if (ConvType.group == converstionType) {
			uid = GroupIdConv.uidTogid(uid);
		}

		String folderid = createConversation(uid, converstionType);

		// The caller's requestId is replaced by the store-issued incremented id, and that id is
		// what the Meta carries.
		requestId = wChatStore.getIncrementID(requestId);

		WChatMessage.Meta sendmeta = WChatUtil.generatedVoiceMeta(requestId,
				uid, voice, padding);

		sendMeta(folderid, sendmeta, timeout);

		return true;
	}

	/**
	 * Uploads a local file in slices and returns the slice count. Each slice is queued as a
	 * MessageEntity for the queue's consumer, and afterwards one file Meta announces the whole
	 * file.
	 */
	@Override
	public int sendFile(String requestId, String uid, String filepath,
			String filename, MetaMessageType type, int[] index,
			ConvType converstionType, byte[] padding, byte[] snapshot,
			int timeout) throws WChatException {

		if (DebugConfig.DEBUG) {
			System.out.println("send file request ID:" + requestId + " to "
					+ uid);
		}

		if (ConvType.group == converstionType) {
			uid = GroupIdConv.uidTogid(uid);
		}

		CheckUtil.AuthCheck(managerCenter.isAuthed());

		int inputDataLength = 0;
		inputDataLength += CheckUtil.StringCheck(requestId, "msgId");
		inputDataLength += CheckUtil.StringCheck(filepath, "filepath");
		inputDataLength += CheckUtil.StringCheck(filename, "filename");
		inputDataLength += CheckUtil.TouidCheck(uid, managerCenter.getUid(),
				converstionType);
		// filename is checked twice, so its length counts twice in inputDataLength.
		inputDataLength += CheckUtil.StringCheck(type.toString(), "type");
		inputDataLength += CheckUtil.StringCheck(filename, "filename");
		CheckUtil.InputLengthCheck(inputDataLength, padding);

		String folderid = createConversation(uid, converstionType);

		// 获取发文件的uid
		String fromuid = managerCenter.getUid();

		// The file id is built from the sender uid, the target uid (already converted to a gid for
		// groups) and the caller's requestId before getIncrementID replaces it.
		String fileid = FileID.generateId(fromuid, uid, requestId);

		// When index is given, only those 1-based slice numbers are queued, which lets a caller
		// resend chosen slices. A null index queues every slice. The Meta still describes the full
		// file either way.
		List<Integer> indexList = null;
		if (index != null) {
			indexList = new LinkedList<Integer>();
			for (int i = 0; i < index.length; i++) {
				indexList.add(index[i]);
			}
		}

		int publicLengthByte = managerCenter.getSliceSize();
		int filelengthByte = 0;
		int limit;

		FileInputStream fis = null;

		try {

			fis = new FileInputStream(new File(filepath));
			filelengthByte = fis.available();
			if (DebugConfig.DEBUG) {
				System.out.println("发送文件的大小：" + filelengthByte);
			}

			if (filelengthByte <= 0) {
				throw new WChatException("发送文件不能为空", 606);
			}

			// Ceiling division. With a slice size of 1024 and a 2500-byte file, 2500 % 1024 = 452,
			// so limit = 2 + 1 = 3; with 2048 bytes the remainder is 0 and limit = 2.
			if (filelengthByte % publicLengthByte == 0) {
				limit = filelengthByte / publicLengthByte;
			} else {
				limit = filelengthByte / publicLengthByte + 1;
			}

			timeout = CheckUtil.TimeoutCheck(timeout, limit);

			// The timeout is stored under the incremented requestId, and every slice carries that
			// same tag. This lets the slice timeouts be tracked as one transfer.
			requestId = wChatStore.getIncrementID(requestId);
			wChatStore.timeoutList.put(requestId, timeout);
			for (int i = 1; i <= limit; i++) {
				if (indexList != null) {
					if (!indexList.contains(i)) {
						continue;
					}
				}

				// Every slice except the last has the full slice size. The last gets what remains:
				// in the 2500-byte example, 2500 - 2 × 1024 = 452 bytes, or a full 1024 bytes when
				// the file divides evenly.
				if (i != limit) {
					MessageEntity messageEntity = new MessageEntity();
					messageEntity.setTimeoutTag(requestId);
					messageEntity.setFileEntity(new FileEntity(filepath,
							publicLengthByte, i, limit, fileid));
					wChatStore.messageQ.put(messageEntity);
				} else {
					MessageEntity messageEntity = new MessageEntity();
					messageEntity.setTimeoutTag(requestId);
					messageEntity.setFileEntity(new FileEntity(filepath,
							filelengthByte - (limit - 1) * publicLengthByte, i,
							limit, fileid));
					wChatStore.messageQ.put(messageEntity);
				}
			}

			WChatMessage.Meta sendmeta = WChatUtil.generatedFileMeta(requestId,
					fileid, uid, type, snapshot, padding, filelengthByte,
					filename, publicLengthByte);

			// The Meta is sent with timeout 0 after all slices are queued. The computed per-file
			// timeout lives only in timeoutList.
			sendMeta(folderid, sendmeta, 0);
		} catch (IOException e) {
			throw new WChatException("要发送的文件读取失败", e, 606);
		} catch (InterruptedException e) {
			throw new WChatException("sendfile请求返回被中断", e,
					608);
		} finally {
			// The stream is closed on every path, and a failure while closing is ignored so that
			// it cannot replace the original exception.
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
		return limit;
	}

	/**
	 * Re-sends a file already on the server by its fileid: no bytes are read or queued, only a
	 * file Meta is sent. fileLength is passed on unchecked.
	 */
	@Override
	public boolean forwardFile(String requestId, String uid, String fileid,
			String filename, MetaMessageType type, ConvType converstionType,
			byte[] padding, byte[] thumbnail, int fileLength, int pieceSize,
			int timeout) throws WChatException {
		if (DebugConfig.DEBUG) {
			System.out.println("send file request ID:" + requestId + " to "
					+ uid);
		}

		if (ConvType.group == converstionType) {
			uid = GroupIdConv.uidTogid(uid);
		}

		CheckUtil.AuthCheck(managerCenter.isAuthed());

		int inputDataLength = 0;
		inputDataLength += CheckUtil.StringCheck(requestId, "msgId");
		inputDataLength += CheckUtil.TouidCheck(uid, managerCenter.getUid(),
				converstionType);
		inputDataLength += CheckUtil.StringCheck(fileid, "fileId");
		inputDataLength += CheckUtil.StringCheck(filename, "filename");
		inputDataLength += CheckUtil.StringCheck(type.toString(), "type");
		inputDataLength += CheckUtil.StringCheck(converstionType.toString(),
				"convType");
		CheckUtil.InputLengthCheck(inputDataLength, padding);

		String folderid = createConversation(uid, converstionType);

		timeout = CheckUtil.TimeoutCheck(timeout, 1);

		// A pieceSize of 0 means the session's slice size, so the Meta describes the slicing the
		// same way sendFile does.
		if (pieceSize == 0) {
			pieceSize = managerCenter.getSliceSize();
		}

		requestId = wChatStore.getIncrementID(requestId);
		WChatMessage.Meta sendmeta = WChatUtil.generatedFileMeta(requestId,
				fileid, uid, type, thumbnail, padding, fileLength, filename,
				pieceSize);

		sendMeta(folderid, sendmeta, timeout);
		return true;
	}

	/**
	 * Requests a server file slice by slice. It returns false without doing anything when
	 * wChatStore.msgIdList already holds this fileid as a value.
	 */
	@Override
	public boolean downloadFile(String fileid, String path, int filelength,
			int[] index, int pieceSize, int timeout) throws WChatException {

		if (wChatStore.msgIdList.containsValue(fileid)) {
			return false;
		}

		if (DebugConfig.DEBUG) {
			System.out.println("download：" + fileid + ";length：" + filelength);
		}
		CheckUtil.AuthCheck(managerCenter.isAuthed());

		int inputDataLength = 0;
		inputDataLength += CheckUtil.StringCheck(fileid, "fileId");
		inputDataLength += CheckUtil.StringCheck(path, "downloadPath");
		inputDataLength += CheckUtil.IntCheck(filelength, "filelengthByte");

		CheckUtil.InputLengthCheck(inputDataLength, null);

		if (!managerCenter.isConnected()) {
			throw new WChatException("网络启动失败", 610);
		}
		// Slice size is pieceSize when positive, otherwise 51200 bytes. For 120000 bytes: 120000 /
		// 51200 = 2 with remainder 17600, so limit = 3.
		int limit;
		int eachsize;
		if (pieceSize > 0) {
			eachsize = pieceSize;
		} else {
			eachsize = 50 * 1024; // 50k
		}

		if (filelength % (eachsize) == 0) {
			limit = filelength / eachsize;
		} else {
			limit = filelength / eachsize + 1;
		}

		// The download record is registered under fileid before any request is queued, so arriving
		// slices can find it. msgId holds the destination path, and hasReveive starts empty to
		// collect received slice numbers.
		FileMessage fileMessage = new FileMessage();
		fileMessage.fileId = fileid;
		fileMessage.msgId = path;
		fileMessage.fileLength = filelength;
		fileMessage.limit = limit;
		fileMessage.hasReveive = new ArrayList<Integer>();
		wChatStore.downloadFileMessage.put(fileid, fileMessage);

		timeout = CheckUtil.TimeoutCheck(timeout, limit);
		// Keyed by fileid, the same tag each request entity gets, unlike sendFile, which keys by
		// request id.
		wChatStore.timeoutList.put(fileid, timeout);

		List<Integer> indexList = null;
		if (index != null) {
			indexList = new LinkedList<Integer>();
			for (int i = 0; i < index.length; i++) {
				indexList.add(index[i]);
			}
		}

		// Slice numbers run from 1 to limit, and index filtering works as in sendFile. If the
		// thread is interrupted, slices queued so far stay queued and the method throws with code
		// 608.
		for (int i = 1; i <= limit; i++) {
			try{
			if (indexList != null) {
				if (!indexList.contains(i)) {
					continue;
				}
			}

			if (DebugConfig.DEBUG) {
				System.out.println("文件:" + fileid + "共" + limit + "片" + "的第"
						+ i + "片的下载请求");
			}
			MessageEntity messageEntity = WChatUtil.getFile(fileid, limit, i);
			messageEntity.setTimeoutTag(fileid);
			if (DebugConfig.DEBUG) {
				System.out
						.println("############################### send donwload request ###############################");
			}
			wChatStore.messageQ.put(messageEntity);
			}catch(InterruptedException ex){
				throw new WChatException("downloadFile请求被中断", ex, 608);
			}
		}
		return true;
	}

	/**
	 * Requests the whole file with a single WChatUtil.getFile(fileid) entity. The FileMessage
	 * therefore has no length or limit, and the timeout uses a multiplier of 1.
	 */
	@Override
	public boolean downloadAllFile(String fileid, String path, int timeout) throws WChatException {

		if (DebugConfig.DEBUG) {
			System.out.println("download：" + fileid);
		}
		CheckUtil.AuthCheck(managerCenter.isAuthed());

		int inputDataLength = 0;
		inputDataLength += CheckUtil.StringCheck(fileid, "fileId");
		inputDataLength += CheckUtil.StringCheck(path, "downloadPath");

		CheckUtil.InputLengthCheck(inputDataLength, null);

		if (!managerCenter.isConnected()) {
			throw new WChatException("网络启动失败", 610);
		}

		FileMessage fileMessage = new FileMessage();
		fileMessage.fileId = fileid;
		fileMessage.msgId = path;
		fileMessage.hasReveive = new ArrayList<Integer>();
		wChatStore.downloadFileMessage.put(fileid, fileMessage);

		timeout = CheckUtil.TimeoutCheck(timeout, 1);
		wChatStore.timeoutList.put(fileid, timeout);

		MessageEntity messageEntity = WChatUtil.getFile(fileid);
		messageEntity.setTimeoutTag(fileid);
		if (DebugConfig.DEBUG) {
			System.out.println("############################### send donwload request ###############################");
		}
		try {
			wChatStore.messageQ.put(messageEntity);
		} catch (InterruptedException e) {
			throw new WChatException("downloadFile请求被中断", e, 608);
		}

		return true;
	}

	/**
	 * Sends one slice of a streamed voice message; voiceId groups the slices on the receiving
	 * side. sequenceNumber is validated but not counted in inputDataLength.
	 */
	@Override
	public boolean sendVoiceContinue(String requestId, String uid,
			String voiceId, int sequenceNumber, boolean isLastSlice,
			byte[] voiceData, ConvType conversationType, byte[] padding, int timeout)
			throws WChatException {

		if (DebugConfig.DEBUG)
			System.out.println("sound to " + uid + " continue!");

		CheckUtil.AuthCheck(managerCenter.isAuthed());

		int inputDataLength = 0;

		CheckUtil.IntCheck(sequenceNumber, "spanSequenceNo");
		inputDataLength += CheckUtil.StringCheck(requestId, "msgId");
		inputDataLength += CheckUtil.TouidCheck(uid, managerCenter.getUid(),
				conversationType);
		inputDataLength += CheckUtil.StringCheck(voiceId, "spanId");
		inputDataLength += CheckUtil.ByteArrayCheck(voiceData, "audioData");
		CheckUtil.InputLengthCheck(inputDataLength, padding);

		timeout = CheckUtil.TimeoutCheck(timeout, 1);

		if (ConvType.group == conversationType) {
			uid = GroupIdConv.uidTogid(uid);
		}

		String folderid = createConversation(uid, conversationType);

		// The final slice is marked by replacing its sequence number with -1. This happens after
		// IntCheck, so the marker itself is never validated.
		if (isLastSlice) {
			sequenceNumber = -1;
		}

		requestId = wChatStore.getIncrementID(requestId);

		WChatMessage.Meta sendmeta = WChatUtil.generatedContinuousVoiceMeta(
				requestId, uid, voiceId, sequenceNumber, voiceData, padding);

		sendMeta(folderid, sendmeta, timeout);

		return true;
	}

	/**
	 * Sends the contact query string as the payload of a WeimiSort.contact request over the long
	 * connection. Both strings must pass StringCheck, and their combined length must pass
	 * InputLengthCheck.
	 */
	@Override
	public boolean uploadContact(String contactQuery, String withTag,
			int timeout) throws WChatException {

		if (DebugConfig.DEBUG) {
			System.out.println("upload contact！");
		}

		int inputDataLength = 0;

		inputDataLength += CheckUtil.StringCheck(contactQuery, "contactQuery");
		inputDataLength += CheckUtil.StringCheck(withTag, "withtag");
		CheckUtil.InputLengthCheck(inputDataLength, null);

		timeout = CheckUtil.TimeoutCheck(timeout, 1);

		return sendCommRequest(contactQuery,
				WeimiSort.contact, null, withTag, timeout);
	}

	/**
	 * Builds the "MAuth <token>" value that commonInterfaceBase sends as Authorization; it
	 * requires an authenticated session.
	 */
	@Override
	public String getMtoken() throws WChatException {
		CheckUtil.AuthCheck(managerCenter.isAuthed());
		return "MAuth " + managerCenter.getToken();
	}

	@Override
	public String getXWVersionInfo() {
		return managerCenter.getUseragent();
	}

	/**
	 * Sends a JSON notice with from, to, type and content, wrapped by generateRequestEntity under
	 * the "18" tag and WeimiSort.notice.
	 */
	@Override
	public boolean sendNoticeMessage(String toId, int type, String noticeData)
			throws WChatException {

		JsonBuilder json = new JsonBuilder();
		json.append("from", managerCenter.getUid());
		json.append("to", toId);
		json.append("type", type);
		json.append("content", noticeData);

		byte[] wchatSendMsgByte = WeimiUtil
				.generateRequestEntity(
						"18",
						WeimiSort.notice,
						ByteString.copyFromUtf8(json.flip().toString()), null);
		MessageEntity messageEntity = new MessageEntity(wchatSendMsgByte);

		if (DebugConfig.DEBUG) {
			System.out.println("########send noticemessage request ##############");
		}

		// The connection is checked only after the entity is built, and a disconnected session
		// throws code 610.
		if (!managerCenter.isConnected()) {
			throw new WChatException("网络启动失败", 610);
		}

		// An interrupted put is logged only in debug builds, and the method still returns true.
		try {
			wChatStore.messageQ.put(messageEntity);
		} catch (InterruptedException e) {
			if (DebugConfig.DEBUG) {
				System.out.println("sending notice message broken!");
			}
		}
		return true;
	}

	@Override
	public String getUID() {
		return managerCenter.getUid();
	}

	/**
	 * Toggles rather than sets, so two calls restore the original path; callers must track the
	 * current state themselves.
	 */
	public void setIsShort() {
		isShort = !isShort;

	}

	@Override
	public void active() {
		doActive();
	}

	@Override
	public NetworkType getNetworkType() {
		return managerCenter.getNetworkType();
	}

	/**
	 * 查询推送订阅
	 * */
	@Override
	public boolean shortPushShowUser(HttpCallback callBack, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization", managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "http://" + managerCenter.getServerIp()
				+ "/push/ios/subscribe/show";
		String jsonparam = "user_id=" + managerCenter.getUid();
		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.GET, null, null, callBack, timeout);
	}

	@Override
	public boolean shortPushCreate(String start_time, String end_time,
			HttpCallback callBack, int timeout) {

		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization", managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "http://" + managerCenter.getServerIp()
				+ "/push/ios/subscribe/create";
		// Chooses one of two device-token prefixes depending on SystemUtil.isMiui and hasPackage,
		// then URL-encodes the token. UTF-8 is a charset every Java platform must support, so the
		// catch is not expected to run.
		String device_token = null;
		try {
			if (SystemUtil.isMiui()
					&& SystemUtil
							.hasPackage("com.xiaomi.mipush.sdk.MiPushClient")) {
				device_token = URLEncoder.encode("mipush-"
						+ OpenUDIDManager.getOpenUDID(), "utf-8");
			} else {
				device_token = URLEncoder.encode("android-"
						+ OpenUDIDManager.getOpenUDID(), "utf-8");
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String jsonparam = "user_id=" + managerCenter.getUid()
				+ "&data_type=63" + "&device_token=" + device_token;
		// The time window is added only when both start_time and end_time are non-null and
		// non-empty; a single bound is dropped.
		if (start_time != null && !("").equals(start_time) && end_time != null
				&& !("").equals(end_time)) {
			jsonparam = jsonparam + "&start_time=" + start_time + "&end_time="
					+ end_time;
		}

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.GET, null, null, callBack, timeout);
	}

	/**
	 * Sends the same subscribe/create endpoint with data_type=63 and an empty device_token value,
	 * instead of a separate cancel endpoint.
	 */
	@Override
	public boolean shortPushCancel(HttpCallback callBack, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization", managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "http://" + managerCenter.getServerIp()
				+ "/push/ios/subscribe/create";
		String jsonparam = "user_id=" + managerCenter.getUid()
				+ "&data_type=63" + "&device_token=";

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.GET, null, null, callBack, timeout);
	}

	/**
	 * The blacklist and group calls below use "MAuth "-prefixed tokens and relative paths, leaving
	 * the base address to shortConnect.
	 */
	@Override
	public boolean shortAddBlack(String toId, HttpCallback callBack, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization", "MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/graph/blacklist/add";
		String jsonparam = "uid=" + toId;

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.POST, null, null, callBack, timeout);
	}

	@Override
	public boolean shortDelBlack(String toId, HttpCallback callBack, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization", "MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/graph/blacklist/delete";
		String jsonparam = "uid=" + toId;

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.POST, null, null, callBack, timeout);
	}

	@Override
	public boolean shortGetBlack(HttpCallback callBack, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization", "MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/graph/blacklist";
		// Always asks for up to 1000 entries; there is no paging parameter.
		String jsonparam = "count=1000";

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.GET, null, null, callBack, timeout);
	}

	// 短连接获取历史消息接口
	@Override
	public boolean shortGetHistoryByTime(String toUId, long timestamp, int count,
			ConvType type, HttpCallback callBack, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization", managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String jsonparam = "token=MAuth " + managerCenter.getToken() + "&uId="
				+ managerCenter.getUid() + "&tId=" + toUId + "&timestamp="
				+ timestamp + "&num=" + count + "&type=" + type.name();
		// Uses the separate history server address instead of the main server IP.
		String url = managerCenter.getHistoryServerIp() + "/getHistoryMessage";

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.GET, null, null, callBack, timeout);
	}

	
	/**
	 * Wrapping the callback in HttpCallBackProxy with "gid" means the caller receives only the new
	 * group id string, not the full response.
	 */
	@Override
	public boolean shortGroupCreate(HttpCallback callBack, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization", "MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/group/create";
		String jsonparam = "props={\"related_object_type\":\"opensdk\"}";

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.POST, null, null,
				new HttpCallBackProxy(callBack, "gid"), timeout);
	}

	@Override
	public boolean shortGroupuserAdd(long gid, String uids,
			HttpCallback callBack, int timeout) {

		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization", "MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/groupuser/add";
		// uids goes through the one-argument URLEncoder.encode, which uses the platform default
		// charset. shortGroupuserDel sends uids unencoded.
		String jsonparam = "gid=" + gid + "&uids="
				+ URLEncoder.encode(uids);

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.POST, null, null, callBack, timeout);
	}

	@Override
	public boolean shortGroupuserDel(long gid, String uids,
			HttpCallback callBack, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization", "MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/groupuser/del_batch";
		String jsonparam = "gid=" + gid + "&uids=" + uids;

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.POST, null, null, callBack, timeout);
	}

	/**
	 * The "roles" proxy turns the response into a list of member ids, such as "[101, 102]",
	 * instead of the raw JSON.
	 */
	@Override
	public boolean shortGroupuserList(long gid, HttpCallback callBack,
			int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization", "MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/groupuser/list";
		String jsonparam = "gid=" + gid;

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.GET, null, null,
				new HttpCallBackProxy(callBack, "roles"), timeout);
	}

	/**
	 * Lists the groups of fromid with fixed category filters (cat1 to cat3 all 0), reduced by the
	 * proxy to a gid list.
	 */
	@Override
	public boolean shortGroupList(String fromid, HttpCallback callBack,
			int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization", "MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/group/list";
		String jsonparam = "uid=" + fromid + "&showtype=1&cat1=0&cat2=0&cat3=0";

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.GET, null, null,
				new HttpCallBackProxy(callBack, "groups"), timeout);
	}

	/**
	 * Removes the current session's own uid from the group, so it only ever leaves on behalf of
	 * the logged-in user.
	 */
	@Override
	public boolean shortExitGroup(long gid, HttpCallback callBack, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization", "MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/groupuser/del";
		String jsonparam = "gid=" + gid + "&uid=" + managerCenter.getUid();

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.POST, null, null, callBack, timeout);
	}

	/**
	 * Callback adapter that reduces a JSON response to one extracted value before handing it on. A
	 * new instance is made per request, and result is per-instance state set during onResponse.
	 */
	private class HttpCallBackProxy implements HttpCallback {

		private final HttpCallback callback;
		private final String jsonKey;
		private String result;

		public HttpCallBackProxy(HttpCallback callback, String jsonKey) {
			this.callback = callback;
			this.jsonKey = jsonKey;
		}

		@Override
		public void onResponse(String data) {
			// Each key reads "result" differently. "gid" reads it as a string and parses that
			// again as JSON. "roles" and "groups" read it as an object and collect the "id" or
			// "gid" of each array element.
			try {
				JSONObject json = new JSONObject(data);

				if (json.has("result")) {
					if ("gid".equals(jsonKey)) {
						JSONObject jsonobj = new JSONObject(
								json.getString("result"));
						if (jsonobj.has(jsonKey)) {
							result = jsonobj.getString(jsonKey);
						}
					} else if ("roles".equals(jsonKey)) {
						List<String> uids = new ArrayList<String>();
						JSONArray rolesarr = json.getJSONObject("result")
								.getJSONArray("roles");

						for (int i = 0; i < rolesarr.length(); i++) {
							uids.add(rolesarr.getJSONObject(i).getString("id"));
						}
						// The collected list is sent on as its List.toString form, for example ids
						// 7 and 9 become "[7, 9]".
						result = uids.toString();
					} else if ("groups".equals(jsonKey)) {

						List<String> groups = new ArrayList<String>();

						JSONArray grouparr = json.getJSONObject("result")
								.getJSONArray("groups");

						for (int i = 0; i < grouparr.length(); i++) {
							groups.add(grouparr.getJSONObject(i).getString(
									"gid"));
						}
						result = groups.toString();
					}
				}

			} catch (Exception e) {
				callback.onError(e);
				return;
			}
			// When "result" is missing, or the key matches none of the three branches, result
			// stays null and the caller gets onResponse(null). This call sits outside the try, so
			// exceptions thrown by the caller's handler are not routed to onError.
			callback.onResponse(result);

		}

		@Override
		public void onError(Exception e) {
			callback.onError(e);
		}

		@Override
		public void onResponseHistory(List<HistoryMessage> list) {
			callback.onResponseHistory(list);
		}

	}

	/**
	 * 自定义事件
	 * 
	 * @param key
	 *            事件的name
	 * @param count
	 *            触发次数
	 * */
	@Override
	public void recordEvent(final String key, final int count) {
		// The recordEvent overloads pass straight to the shared Countly instance, which stores and
		// reports the events.
		Countly.sharedInstance().recordEvent(key, count);
	}

	/**
	 * 自定义事件
	 * 
	 * @param key
	 *            事件的name
	 * @param count
	 *            触发次数
	 * @param sum
	 *            事件的值
	 * */
	@Override
	public void recordEvent(final String key, final int count, double sum) {
		Countly.sharedInstance().recordEvent(key, count, sum);
	}

	/**
	 * 自定义事件
	 * 
	 * @param key
	 *            事件的name
	 * @param segmentation
	 *            自定义事件的标签和值
	 * @param count
	 *            事件触发的次数
	 * */
	@Override
	public void recordEvent(final String key,
			final Map<String, String> segmentation, final int count) {
		Countly.sharedInstance().recordEvent(key, segmentation, count);
	}

	/**
	 * 自定义事件
	 * 
	 * @param key
	 *            事件的name
	 * @param segmentation
	 *            自定义事件的标签和值
	 * @param count
	 *            事件触发的次数
	 * @param sum
	 *            事件的值
	 * */
	@Override
	public void recordEvent(final String key,
			final Map<String, String> segmentation, final int count,
			final double sum) {
		Countly.sharedInstance().recordEvent(key, segmentation, count, sum);
	}

	@Override
	public void recordOthersBytes(long len) {
		// The three record*Bytes methods add len to a per-category traffic counter in
		// DataBaseManager, using the category names "others", "img" and "thirdparty".
		DataBaseManager.getInstance().updateTrafficData("others", len);
	}

	@Override
	public void recordImgBytes(long len) {
		DataBaseManager.getInstance().updateTrafficData("img", len);
	}

	@Override
	public void recordThirdpartyBytes(long len) {
		DataBaseManager.getInstance().updateTrafficData("thirdparty", len);
	}

	@Override
	public void conferenceRequestRoom(String room) {

		// Conference commands are JSON objects with a "cmd" field from CmdType. A JSONException is
		// only printed, and the command is still sent with whatever keys were added. The boolean
		// from sendConferenceCommand is discarded, so callers get no failure signal.
		JSONObject command = new JSONObject();
		try {
			command.put("cmd", CmdType.requesRoom);
			command.put("from", managerCenter.getUid());
			command.put("groupid", room);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendConferenceCommand(command.toString());

	}

	/**
	 * 邀请好友进入会议室
	 * 
	 * @param list
	 *            被邀请人id列表
	 * @param groupId
	 *            群id
	 * @param roomId
	 *            会议室id
	 * @param key
	 *            会议室key
	 * 
	 * */
	@Override
	public void conferenceInviteUsers(List list, String groupId, String roomId,
			String key) {
		JSONObject command = new JSONObject();
		try {
			command.put("cmd", CmdType.inviteUsers);
			command.put("to", userList2String(list));
			command.put("groupid", groupId);
			// putOpt skips null values, but roomJson always returns an object, so "room" is always
			// present, even when roomId or key is null.
			command.putOpt("room", roomJson(roomId, key));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendConferenceCommand(command.toString());

	}

	@Override
	public void conferenceKick(List to, String room) {
		JSONObject command = new JSONObject();
		try {
			// Kick, mute and unmute share one shape: a comma-joined "uid" list and the room id,
			// differing only in the cmd value.
			command.put("cmd", CmdType.kick);
			command.put("uid", userList2String(to));
			command.put("room", room);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		sendConferenceCommand(command.toString());
	}

	@Override
	public void conferenceMute(List to, String room) {
		JSONObject command = new JSONObject();
		try {
			command.put("cmd", CmdType.mute);
			command.put("uid", userList2String(to));
			command.put("room", room);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		sendConferenceCommand(command.toString());

	}

	@Override
	public void conferenceUnmute(List to, String room) {
		JSONObject command = new JSONObject();
		try {
			command.put("cmd", CmdType.unmute);
			command.put("uid", userList2String(to));
			command.put("room", room);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		sendConferenceCommand(command.toString());

	}

	@Override
	public void conferenceRoommateList(String room, String groupId) {
		JSONObject cmd = new JSONObject();
		try {
			cmd.put("cmd", CmdType.list);
			cmd.put("room", room);
			// The requester's own uid is added so the listing is tied to the current session.
			cmd.put("uid", managerCenter.getUid());
			cmd.put("groupid", groupId);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		sendConferenceCommand(cmd.toString());
	}

	/**
	 * Joins elements with commas and no trailing separator: ["a","b","c"] gives "a,b,c", and an
	 * empty list gives "".
	 */
	private String userList2String(List users) {
		StringBuilder userlist = new StringBuilder();
		int length = users.size();

		for (int i = 0; i < length; i++) {
			if (i == length - 1) {
				userlist.append(users.get(i));
			} else {
				userlist.append(users.get(i));
				userlist.append(",");
			}
		}
		return userlist.toString();
	}

	/**
	 * Any JSONException is swallowed, so the returned object may lack "id" or "key" but is never
	 * null.
	 */
	private JSONObject roomJson(String roomId, String key) {
		JSONObject room = new JSONObject();
		try {
			room.put("id", roomId);
			room.put("key", key);
		} catch (JSONException e) {

		}
		return room;
	}

	/**
	 * 向多媒体服务器发送命令的方法
	 * 
	 * @param command
	 * 
	 * */
	private boolean sendConferenceCommand(String command) {
		// Any failure, including an interrupted put or an encoding error, yields false. The store
		// is reached through WChatStore.getWChatStore() rather than the inherited wChatStore
		// field.
		try {
			byte[] wchatSendMsgByte = WeimiUtil.generateRequestEntity(
					"Conference",
					WeimiSort.conference,
					ByteString.copyFromUtf8(command), null);
			MessageEntity messageEntity = new MessageEntity(wchatSendMsgByte);
			WChatStore.getWChatStore().messageQ.put(messageEntity);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public void syncShieldMsg(String gid, String syncKey)
			throws WChatException {

		// The folder id is built from the current uid and the converted group id. A null syncKey
		// uses the default TAG_SYNC_KEY; otherwise generationSyncKey turns the caller's key into a
		// folder-scoped one.
		String folderid = FolderID.onGroup(managerCenter.getUid(),
				GroupIdConv.uidTogid(gid));
		if (syncKey == null) {
			syncKey = WChatUtil.TAG_SYNC_KEY;
		} else {
			syncKey = generationSyncKey(folderid, syncKey, ".+");
		}

		WChatUtil.sync(folderid, syncKey);
	}

	@Override
	public void enterShieldGroup(String gid) {
		// Adds the converted group id to the store's shieldGroupId set; exitShieldGroup removes it
		// the same way, so both must receive the same uid-form id.
		WChatStore.getWChatStore()
				.shieldGroupId
				.add(GroupIdConv.uidTogid(gid));

	}

	@Override
	public void exitShieldGroup(String gid) {
		WChatStore.getWChatStore()
				.shieldGroupId
				.remove(GroupIdConv.uidTogid(gid));

	}

	/**
	 * Keys containing "-" keep only the part after the last "-" and prefix it with folderId and
	 * tag. For folderId "F", key "a-b-42" and tag ".+", the result is "F.+42"; a key without "-"
	 * is returned unchanged.
	 */
	private String generationSyncKey(String folderId, String key, String tag) {
		if (key.contains("-")) {
			String[] temp = key.split("-");
			key = temp[temp.length - 1];
			return folderId + tag + key;
		} else {
			return key;
		}
	}

	/**
	 * 聊天室接口
	 * */

	@Override
	public boolean enterChatRoom(String gid, HttpCallback handler, int timeout)
			throws WChatException {

		String url = "/group/studio/room/login";
		String requestString = "gid=" + gid;

		// Goes through commonInterface, so isShort picks the transport. The withtag value
		// "roomlogin" reaches the request only on the long-connection path.
		return commonInterface(url, requestString, RequestType.POST,
				ServerType.weimiPlatform,
				null, null, "roomlogin", handler, timeout);
	}

	@Override
	public boolean exitChatRoom(String gid, HttpCallback handler, int timeout)
			throws WChatException {

		String url = "/group/studio/room/quit";
		String requestString = "gid=" + gid;

		return commonInterface(url, requestString, RequestType.POST,
				ServerType.weimiPlatform,
				null, null, "roomquit", handler, timeout);
	}

	/**
	 * 
	 * 聊天室短连接
	 * 
	 * @param roomname
	 *            创建的房间名
	 * @param callback
	 *            返回的回调
	 * @param timeout
	 *            超时时间
	 * */
	@Override
	public boolean shortCreateRoom(String roomname, HttpCallback callback,
			int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization",
				"MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/group/create";
		// Uses cat1=3, the same value shortRoomList sends when listing. roomname is not
		// URL-encoded.
		String jsonparam = "name=" + roomname + "&cat1=3";

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.POST, null, null, callback, timeout);

	}

	/**
	 * 删除房间
	 * 
	 * @param roomid
	 *            : 要删除的房间号
	 * @param callback
	 *            : 回调，返回删除的状态
	 * @param timeout
	 *            : 超时时间
	 * */
	@Override
	public boolean shortDeleteRoom(String roomid, HttpCallback callback,
			int timeout) {
		// Deletes a room through deleteGroup, the same /group/del request used for ordinary
		// groups.
		return deleteGroup(roomid, callback, timeout);
	}

	/**
	 * 进入房间
	 * 
	 * @param roomid
	 *            : 进入房间的房间id
	 * 
	 * @callback ：回调，返回进入房间的状态
	 * 
	 * @timeout ：超时时间
	 * */
	@Override
	public boolean shortEnterRoom(String roomid, String thirdUid,
			HttpCallback callback, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization",
				"MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		// Uses the /group/chat/room path, while enterChatRoom uses /group/studio/room; the two
		// methods reach different endpoints.
		String url = "/group/chat/room/login";
		String jsonparam = "gid=" + roomid + "&thirdUid=" + thirdUid;

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.POST, null, null, callback, timeout);
	}

	/**
	 * 离开房间
	 * 
	 * @param groupid
	 *            : 离开房间的房间id
	 * 
	 * @callback ：回调，返回离开房间的状态
	 * 
	 * @timeout ：超时时间
	 * */
	@Override
	public boolean shortExitRoom(String groupid, String thirdUid,
			HttpCallback callback, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization",
				"MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/group/chat/room/quit";
		String jsonparam = "gid=" + groupid + "&thirdUid=" + thirdUid;

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.POST, null, null, callback, timeout);
	}

	/**
	 * 获取聊天室列表
	 * 
	 * @param uid
	 *            用户id
	 * @param callback
	 *            回调，返回聊天室列表
	 * @param timeout
	 *            超时时间
	 * */
	@Override
	public boolean shortRoomList(String uid, HttpCallback callback, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization",
				"MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/group/list";
		// Same shape as shortGroupList but with cat1=3, and the response is reduced by the proxy
		// to a list of gids.
		String jsonparam = "uid=" + uid + "&showtype=1&cat1=3&cat2=0&cat3=0";

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.GET, null, null,
				new HttpCallBackProxy(callback, "groups"), timeout);
	}

	/**
	 * 获取聊天室用户列表
	 * 
	 * @param roomid
	 *            聊天室ID
	 * @param callback
	 *            回调，返回用户列表
	 * */

	@Override
	public boolean shortRoomUserList(String roomid, HttpCallback callback,
			int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization",
				"MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/groupuser/get_chat_room_user_list";
		String jsonparam = "gid=" + roomid;
		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.GET, null, null, callback, timeout);
	}

	/**
	 * 批量禁言
	 * */
	@Override
	public boolean shortUsersGag(String uids, boolean status, String gid,
			long endtime, HttpCallback callback, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization",
				"MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/groupuser/set_chat_gag";
		// The boolean status becomes "true" or "false" in the query, and endtime is sent as
		// gagTime unchanged.
		String jsonparam = "uids=" + uids + "&status=" + status + "&gid=" + gid
				+ "&gagTime=" + endtime;

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.POST, null, null, callback, timeout);
	}

	/***
	 * 创建/群/多人会话
	 * 
	 * @param name
	 *            : 群名称 或者多人会话昵称
	 * @param intra
	 *            : 群类型
	 * @param cat1
	 *            : 分类1
	 * @param cat2
	 *            : 分类2
	 * @param callback
	 *            : 回调
	 */
	@Override
	public boolean createGroup(String name, String intra, int cat1, int cat2,
			HttpCallback callback, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization",
				"MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/group/create";
		// Only name is URL-encoded here; intra and the category numbers are concatenated as they
		// are.
		String jsonparam = "name=" + URLEncoder.encode(name) + "&intra=" + intra + "&cat1=" + cat1
				+ "&cat2=" + cat2;

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.POST, null, null, callback, timeout);
	}

	/**
	 * 删除会话（群/多人会话）
	 * 
	 * */
	@Override
	public boolean deleteGroup(String gid, HttpCallback callback, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization",
				"MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/group/del";
		String jsonparam = "gid=" + gid;

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.POST, null, null, callback, timeout);

	}

	/**
	 * 获取群/多人会话信息
	 * 
	 * @param gid
	 *            ：要获取的群的id
	 * @param callback
	 *            ： 获得群的详细信息
	 */
	@Override
	public boolean getGroupInfo(long gid, HttpCallback callback, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization",
				"MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/group/show";
		String jsonparam = "gid=" + gid;

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.GET, null, null, callback, timeout);
	}

	/**
	 * 修改群信息
	 * 
	 * @param gid
	 * @param name
	 * @param intra
	 * @param cat1
	 * @param callback
	 */
	@Override
	public boolean modifyGroupInfo(long gid, String name, String intra,
			int cat1, HttpCallback callback, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization",
				"MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/group/update_basic";
		String jsonparam = "gid=" + gid + "&name=" + name + "&cat1=" + cat1
				+ "&intra=" + intra;

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.POST, null, null, callback, timeout);
	}

	/**
	 * 加入群
	 * 
	 * @param gid
	 * @param msg
	 * @param callback
	 * */
	@Override
	public boolean applyAddGroup(long gid, String msg, HttpCallback callback,
			int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization",
				"MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/groupapply/add";
		String jsonparam = "gid=" + gid + "&msg=" + URLEncoder.encode(msg);

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.POST, null, null, callback, timeout);
	}

	/**
	 * 获取群列表
	 * */
	@Override
	public boolean getGroupList(long uid, String cat1, String cat2,
			HttpCallback callback, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization",
				"MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/group/list";
		String jsonparam = "uid=" + uid + "&showtype=1" + "&cat1=" + cat1
				+ "&cat2=" + cat2 + "&cat3=0";

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.GET, null, null, callback, timeout);
	}

	/**
	 * 获取群／多人会话 用户信息
	 * 
	 * 
	 * @param gid
	 * @param callback
	 * @param timeout
	 */
	@Override
	public boolean groupuserList(long gid, int role, int count,
			HttpCallback callback, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization",
				"MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/groupuser/list";
		// Unlike shortGroupuserList, the raw response goes to the callback without a proxy, and
		// role and count filter the listing.
		String jsonparam = "gid=" + gid + "&role=" + role + "&count=" + count;

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.GET, null, null, callback, timeout);
	}

	/**
	 * 上传用户基本信息和用户地理位置接口
	 * 
	 * @param userName
	 *            用户名
	 * @param imgUrl
	 *            用户头像url
	 * @param longitude
	 *            经度
	 * @param latitude
	 *            纬度
	 * @param provinceId
	 *            省份id
	 */
	@Override
	public boolean uploqadAppInfo(String userName, String imgUrl,
			double longitude, double latitude, String provinceId,
			HttpCallback callback, int timeout) {
		Map<String, String> Header = new HashMap<String, String>();
		Header.put("Authorization",
				"MAuth " + managerCenter.getToken());
		Header.put("X-WVersion", managerCenter.getUseragent());
		Header.put("X-Client-ID", managerCenter.clientId);

		String url = "/applog/addUserBase";
		// The doubles are appended with Double.toString, so a longitude of 116.4 is sent as
		// "116.4"; the strings are not URL-encoded.
		String jsonparam = "user_name=" + userName + "&img_url=" + imgUrl
				+ "&longitude=" + longitude + "&latitude=" + latitude
				+ "&province_id=" + provinceId;

		return shortConnect.shortConnect(url, Header, jsonparam,
				RequestType.POST, null, null, callback, timeout);
	}

	/**
	 * 推送点击统计
	 */
	@Override
	public boolean pushClick(Context context, String apiPushId, boolean isTest,
			HttpCallback callback, int timeout) {
		// The base address is set only when isTest is true, to WeimiInfo.testServerIpShort.
		// Otherwise the path is passed to shortConnect without a base address.
		String url = "";

		if (isTest) {
			url = WeimiInfo.testServerIpShort;
		}

		String device_token = null;
		try {
			// Same device-token choice as shortPushCreate, except the OpenUDID comes from the
			// given context.
			if (SystemUtil.isMiui()
					&& SystemUtil
							.hasPackage("com.xiaomi.mipush.sdk.MiPushClient")) {
				device_token = URLEncoder.encode(
						"mipush-" + OpenUDIDManager.getOpenUDID(context),
						"utf-8");
			} else {
				device_token = URLEncoder.encode(
						"android-" + OpenUDIDManager.getOpenUDID(context),
						"utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String jsonParam = "udid=" + device_token + "&apiPushId=" + apiPushId;

		// No header map is passed here, unlike every other shortConnect call in this class, so no
		// Authorization, version or client id header is added by this method.
		return shortConnect.shortConnect(url + "/push/sdk/updateClickNum",
				null, jsonParam, RequestType.POST, null, null, callback,
				timeout);
	}
}
