/*
 * Turns synced metadata records into WeimiNotice objects for the client. process splits the folder
 * id and picks a conversation kind from its middle part. It hands the record to basicMetaProcess,
 * which reads the message type and calls one of the get*Msg builders; when media is enabled, sip
 * folders are handled inline instead. Text-like results are also logged by printMessage before
 * they are returned. A null return means the record produced no notice, while conference records
 * are posted straight to NotifyCenter.clientNotifyChannel instead of being returned.
 */
package com.zalvilix.wchat.handler;

import com.zalvilix.wchat.WeimiInfo;
import com.zalvilix.wchat.message.AudioMessage;
import com.zalvilix.wchat.message.ConvType;
import com.zalvilix.wchat.message.FileMessage;
import com.zalvilix.wchat.message.GroupMessage;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.SystemMessage;
import com.zalvilix.wchat.message.TextMessage;
import com.zalvilix.wchat.message.WeimiNotice;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zalvilix.wchat.protocol.FolderID;
import com.zalvilix.wchat.protocol.GroupOperationType;
import com.zalvilix.wchat.protocol.MetaMessageType;
import com.zalvilix.wchat.protocol.WChatMessage;
import com.zalvilix.wchat.udp.SyncSipUDPClient;
import com.zalvilix.wchat.util.DebugConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import test.testClient;

/**
 * 这个类主要负责对元数据进行"解码", 把WChatMessage中相关的数据内容转换为消息类型
 * */
public class SyncDecoder {
	
	/**
	 * Compared with the third dash-separated part of a conversation folder id; a match decodes the
	 * record as a system message rather than a chat message.
	 */
	public static String SYSTEM_TAG = "system";
	
	/**
	 * 根据文件夹类型对相应的元数据进行处理
	 * @param folderId:文件夹标示
	 * @param meta:元数据实体
	 * @return 数据内容转换后的WeimiNotice类型对象
	 * */
	public static WeimiNotice process(String uid , String folderId, WChatMessage.Meta meta){
		WeimiNotice rs = null;
		// The folder id must have at least three dash-separated parts or the indexing below
		// throws; for "a-b-c", owner is a, stem is b and suffix is c, and any parts past the third
		// are ignored.
		String[] parts = folderId.split("-");
		String owner = parts[0];
		String stem = parts[1];
		String suffix = parts[2];
		String memo = null;
		// memo becomes the notice key: the from field for one-to-one and subscription folders, the
		// to field for group and room folders.
		if(FolderID.CONV_TAG.equals(stem)){
			memo = meta.getFrom();
			if(SYSTEM_TAG.equals(suffix)){
				rs = new WeimiNotice(NoticeType.system, getSysMsg(meta),memo);
			}
			else{
				rs = basicMetaProcess(uid, meta, memo, ConvType.single);
			}
		}else if(FolderID.GROU_TAG.equals(stem)){
			memo = meta.getTo();
			rs = basicMetaProcess(uid, meta, memo, ConvType.group);  
		}else if(FolderID.PUB_TAG.equals(stem) || FolderID.SUB_TAG.equals(stem)){
			memo = meta.getFrom();
			rs = basicMetaProcess(uid, meta, memo, ConvType.sub);
		}else if(FolderID.ROOM_TAG.equals(stem)){
			memo = meta.getTo();
			rs = basicMetaProcess(uid, meta, memo, ConvType.room);
		}
		else if(FolderID.PROP_TAG.equals(stem)){//群属性
			// Property folders key the notice by the folder's owner part rather than by a from or
			// to field.
			rs = basicMetaProcess(uid, meta, owner, ConvType.group);
		}
		else if (WeimiInfo.mediaEnabled && FolderID.SIP_TAG.equals(stem)) {
			// Only the first byte of the type field is read, so an empty type field makes this
			// index throw.
			MetaMessageType mtype = MetaMessageType.valueOf(meta.getType().toByteArray()[0]);
			if(MetaMessageType.chatsip == mtype){//音视频呼叫请求
				try {
					JSONObject json = new JSONObject(meta.getContent().toStringUtf8());
					// An invite counts as missed when SyncSipUDPClient's systemTime minus the
					// record time exceeds missTimeout; otherwise any content string is forwarded
					// through the UDP client and no notice is returned.
					if (json.has("isInvite") && json.getInt("isInvite") == 1
							&& SyncSipUDPClient.instance().systemTime - meta.getTime() > SyncSipUDPClient.instance().missTimeout) {
						//未接来电
						rs = new WeimiNotice(NoticeType.misscall, meta.getTime(), json.getString("from"));
					}else if(json.has("content")){
						SyncSipUDPClient.instance().send(json.getString("content"));
					}
				} catch (JSONException e) {
					// A malformed payload is only printed; rs stays null, so the caller posts
					// nothing for this record.
					e.printStackTrace();
				}
			}
			else if(MetaMessageType.conference == mtype){
				String content = meta.getContent().toStringUtf8();
				if(content.length() !=0 && content!=null){
					// 直接投递到通知通道，不作为返回值
					WeimiNotice inviteNotice = new WeimiNotice(NoticeType.conferenceResources, content, null);
					NotifyCenter.clientNotifyChannel.add(inviteNotice);
				}
			}
		}
		return rs;
	}
	
	/**
	 * Shared by printMessage to format both the message time and the local print time.
	 */
	static SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Expects rs to hold a TextMessage, so it is called only for the text-like types in
	 * basicMetaProcess; it builds "from-to msgId time text=[...]" and reads delay, type and sn
	 * from padding JSON that has a timestamp.
	 */
	private static void printMessage(String uid, WeimiNotice rs){
		TextMessage tm = (TextMessage) rs.getObject();
		String paddingText = null;
		int delay = 0;
		int type = 0;
		int sn = 0;
		if(tm.padding != null && tm.padding.length > 0){
			// Padding bytes are decoded with the platform default charset.
			paddingText = new String(tm.padding);
		}
		StringBuilder line = new StringBuilder();
		line.append(tm.fromuid).append("-").append(tm.touid).append(" ");
		line.append(tm.msgId).append(" ");
		line.append(formatter.format(new Date(tm.time)));
		line.append(" text=[").append(tm.text).append("]");
		if(paddingText != null){
			JSONObject paddingJson = null;
			try {
				// Padding that is not JSON is skipped and delay, type and sn stay 0.
				paddingJson = new JSONObject(paddingText);
				if(paddingJson.has("timestamp")){
					// This is the elapsed milliseconds since the sender's timestamp, narrowed to
					// int. A timestamp 1500 ms ago gives 1500. If type or sn is missing, the
					// exception is swallowed and delay keeps its value while the others stay 0.
					delay = (int) (System.currentTimeMillis() - paddingJson.getLong("timestamp"));
					type = paddingJson.getInt("type");
					sn  = paddingJson.getInt("sn");
				}
			} catch (JSONException e) {
			}
		}
		
		// Mixed messages still reach the debug print below but are not sent to testClient.log.
		if(rs.getNoticeType() != NoticeType.mixedtextmessage){
			testClient.log(uid, line.toString(),delay,type, sn);
		}
		// ext and the notice type are appended only after the log call, so testClient.log never
		// sees them.
		if(DebugConfig.DEBUG || DebugConfig.INFO){
			if(paddingText != null){
				line.append(" ext=[").append(paddingText).append("] ");
			}
			line.append(rs.getNoticeType().toString()).append(" ");
			line.append(formatter.format(new Date(System.currentTimeMillis())))
					.append(" ");
			line.append(uid);
			System.out.println(line.toString());
		}
	}
	
	
	/**
	 * Maps a record to a notice by type: text, customtext and textext become textmessage, mixed
	 * becomes mixedtextmessage, voice becomes audiomessage, and image, video, file and audio
	 * become filemessage; any type not listed returns null.
	 */
	private static WeimiNotice basicMetaProcess(String uid,WChatMessage.Meta meta, String memo, ConvType type){
		WeimiNotice rs = null;
		// The kind is decided by the first byte of the type field alone; an empty field throws
		// here.
		MetaMessageType mtype = MetaMessageType.valueOf(meta.getType().toByteArray()[0]);
		if(MetaMessageType.text == mtype){
			rs= new WeimiNotice(NoticeType.textmessage, getTextMsg(meta, type), memo);
			printMessage(uid, rs);
		}
		else if(MetaMessageType.customtext == mtype){
			rs= new WeimiNotice(NoticeType.textmessage, getTextMsg(meta, type), memo);
			printMessage(uid, rs);
		}else if(MetaMessageType.textext == mtype){
			rs= new WeimiNotice(NoticeType.textmessage, getTextMsg(meta, type), memo);
			printMessage(uid, rs);
		}else if(MetaMessageType.mixed == mtype){
			rs= new WeimiNotice(NoticeType.mixedtextmessage, getTextMsg(meta, type), memo);
			printMessage(uid, rs);
		}else if(MetaMessageType.voice == mtype){
			rs = new WeimiNotice(NoticeType.audiomessage, getAudioMsg(meta, type), memo);
		}else if(MetaMessageType.image == mtype || MetaMessageType.video == mtype
				|| MetaMessageType.file == mtype || MetaMessageType.audio == mtype){
			rs = new WeimiNotice(NoticeType.filemessage, getFileMsg(meta, type), memo);
		}else if(MetaMessageType.operation == mtype){//群操作
			try{
				WChatMessage.GroupOperation goper = WChatMessage.GroupOperation.parseFrom(meta.getContent());
				// Group operations are keyed by the group id from the parsed payload, not by memo;
				// a payload that fails to parse leaves rs null.
				rs = new WeimiNotice(NoticeType.groupOperation, metaToGroupMessage(goper, meta.getFrom()),goper.getGroupId());
			}catch(InvalidProtocolBufferException e){
				if(DebugConfig.DEBUG){
					System.out.println("GroupOperation处理异常!");
				}
			}
		}
		else if( MetaMessageType.property == mtype){//群属性
			// Property changes carry only the record id as the notice object.
			rs = new WeimiNotice(NoticeType.GMembers, meta.getId(), memo);
		}
		return rs;
	}
	
	static SystemMessage getSysMsg(WChatMessage.Meta meta){
		SystemMessage  rs = new SystemMessage();
		rs.msgId = meta.getId();
		rs.fromuid = meta.getFrom();
		// Scales the record time by 1000 into the milliseconds that Date expects in printMessage,
		// so 5 becomes 5000; every builder below does the same.
		rs.time = meta.getTime() * 1000L;
		rs.content = meta.getContent().toStringUtf8();
		return rs;
	}
	
	public static TextMessage getTextMsg(WChatMessage.Meta meta, ConvType type){
		TextMessage rs = new TextMessage();
		rs.convType = type;
		rs.msgId = meta.getId();
		rs.touid = meta.getTo();
		rs.fromuid = meta.getFrom();
		rs.time = meta.getTime() * 1000L;
		rs.text = meta.getContent().toStringUtf8();
		// If contentExt does not parse, padding keeps its default and the message is still
		// returned.
		try {
			WChatMessage.ExtContent ext = WChatMessage.ExtContent.parseFrom(meta.getContentExt());
			rs.padding = ext.getContent().toByteArray();
		} catch (InvalidProtocolBufferException e) {
			if(DebugConfig.DEBUG){
				System.out.println("WesyncExtContent处理异常!");
			}
		}
		return rs;
	}
	
	/**
	 * Builds the same fields as getTextMsg except that convType and touid are left unset.
	 */
	public static TextMessage getMixedTextMsg(WChatMessage.Meta meta){
		TextMessage rs = new TextMessage();
		rs.msgId = meta.getId();
		rs.fromuid = meta.getFrom();
		rs.time = meta.getTime() * 1000L;
		rs.text = meta.getContent().toStringUtf8();
		try {
			WChatMessage.ExtContent ext = WChatMessage.ExtContent.parseFrom(meta.getContentExt());
			rs.padding = ext.getContent().toByteArray();
		} catch (InvalidProtocolBufferException e) {
			if(DebugConfig.DEBUG){
				System.out.println("WesyncExtContent处理异常!");
			}
		}
		return rs;
	}
	
	public static AudioMessage getAudioMsg(WChatMessage.Meta meta, ConvType type){
		AudioMessage rs = new AudioMessage();
		rs.convType = type;
		rs.msgId = meta.getId();
		rs.touid = meta.getTo();
		rs.fromuid = meta.getFrom();
		rs.time = meta.getTime() * 1000L;
		// Span fields are set only when the record has a span id; otherwise isSpan keeps its
		// default.
		if(meta.hasSpanId()){
			rs.isSpan = true;
			rs.spanId = meta.getSpanId();
			rs.spanSequenceNo = meta.getSpanSequenceNo();
		}
		// Audio content is kept as raw bytes, not decoded as text.
		rs.audioData = meta.getContent().toByteArray();
		try {
			WChatMessage.ExtContent ext = WChatMessage.ExtContent.parseFrom(meta.getContentExt());
			rs.padding = ext.getContent().toByteArray();
		} catch (InvalidProtocolBufferException e) {
			if(DebugConfig.DEBUG){
				System.out.println("WesyncExtContent处理异常!");
			}
		}
		return rs;
	}
	
	public static FileMessage getFileMsg(WChatMessage.Meta meta, ConvType type){
		FileMessage rs = new FileMessage();
		rs.convType = type;
		rs.msgId = meta.getId();
		rs.touid = meta.getTo();
		rs.fromuid = meta.getFrom();
		rs.time = meta.getTime() * 1000L;
		// The same first-byte lookup is stored so that receivers can tell image, video, file and
		// audio apart.
		rs.type = MetaMessageType.valueOf(meta.getType().toByteArray()[0]);
		// For files, the content holds the file id as UTF-8 text rather than the file data.
		rs.fileId = meta.getContent().toStringUtf8();
		// Name, length, piece size and thumbnail all come from the extension; if it fails to
		// parse, they keep their defaults.
		try {
			WChatMessage.ExtContent ext = WChatMessage.ExtContent.parseFrom(meta.getContentExt());
			rs.padding = ext.getContent().toByteArray();
			rs.thumbData = null;
			if(null != ext.getThumbnail().toByteArray()){
				rs.thumbData = ext.getThumbnail().toByteArray();
			}
			rs.filename = ext.getName();
			rs.fileLength = ext.getLength();
			rs.pieceSize = ext.getPiecesize();
		} catch (InvalidProtocolBufferException e) {
			if(DebugConfig.DEBUG){
				System.out.println("WesyncExtContent处理异常!");
			}
		}
		return rs;
	}
	
	/**
	 * fromuid comes from the outer record's sender, while gid, uid and type come from the
	 * operation payload, with type read from its first byte.
	 */
	static GroupMessage metaToGroupMessage(WChatMessage.GroupOperation groupOperation, String fromuid){
		GroupMessage rs = new GroupMessage();
		rs.fromuid = fromuid;
		rs.gid = groupOperation.getGroupId();
		rs.uid = groupOperation.getUsername();
		rs.type = GroupOperationType.valueOf(groupOperation.getType().toByteArray()[0]);
		return rs;
	}
}
