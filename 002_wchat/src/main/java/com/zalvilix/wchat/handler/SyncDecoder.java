/*
 * Decodes a synced Meta message into a WeimiNotice for the client, taking the conversation type
 * and peer id from the folder id. process reads the folder's type tag, then basicMetaProcess maps
 * the message's first type byte to a notice type, and one of the get...Msg builders fills the
 * message object. SIP call metas either yield a misscall notice or are forwarded to the SIP UDP
 * client, and conference metas are posted to NotifyCenter directly. Apart from misscall, these
 * cases and any unrecognized type leave process returning null.
 */
package com.zalvilix.wchat.handler;

import com.zalvilix.wchat.message.AudioMessage;
import com.zalvilix.wchat.message.ConvType;
import com.zalvilix.wchat.message.FileMessage;
import com.zalvilix.wchat.message.GroupMessage;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.SystemMessage;
import com.zalvilix.wchat.message.TextMessage;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protobuf.InvalidProtocolBufferException;
import com.zalvilix.wchat.protocol.FolderID;
import com.zalvilix.wchat.protocol.GroupOperationType;
import com.zalvilix.wchat.protocol.MetaMessageType;
import com.zalvilix.wchat.protocol.WChatMessage;
import com.zalvilix.wchat.udp.SyncSipUDPClient;
import com.zalvilix.wchat.util.DebugConfig;
import com.zalvilix.wchat.util.ManagerCenter;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncDecoder {
	public static String SYSTEM_TAG = "system";

	public static WeimiNotice process(String fid, WChatMessage.Meta m) {
		WeimiNotice rnotice = null;
		// The folder id must split on "-" into at least three parts (device id, type tag, item id)
		// or the indexing below throws; "d1-t-i" gives devId "d1", type "t" and itemId "i".
		String[] parts = fid.split("-");
		String devId = parts[0];
		String type = parts[1];
		String itemId = parts[2];

		String id = null;
		// Conversation, public and subscription folders identify the peer by sender, group and
		// room folders by recipient, and property folders by the device-id part.
		if (FolderID.CONV_TAG.equals(type)) {
			id = m.getFrom();
			// In a conversation folder, an item id equal to SYSTEM_TAG yields a system notice
			// instead of a chat message.
			if (SYSTEM_TAG.equals(itemId))
				rnotice = new WeimiNotice(NoticeType.system, getSysMsg(m), id);
			else
				rnotice = basicMetaProcess(m, id, ConvType.single);

		} else if (FolderID.GROU_TAG.equals(type)) {
			id = m.getTo();
			rnotice = basicMetaProcess(m, id, ConvType.group);
		} else if (FolderID.PUB_TAG.equals(type) || FolderID.SUB_TAG.equals(type)) {
			id = m.getFrom();
			rnotice = basicMetaProcess(m, id, ConvType.sub);
		} else if (FolderID.ROOM_TAG.equals(type)) {
			id = m.getTo();
			rnotice = basicMetaProcess(m, id, ConvType.room);
		} else if (FolderID.PROP_TAG.equals(type)) {
			rnotice = basicMetaProcess(m, devId, ConvType.group);
		} else if (ManagerCenter.getInstance().MediaEnable && FolderID.SIP_TAG.equals(type)) {
			// The meta type is a byte string whose first byte selects the MetaMessageType, so an
			// empty type would throw here.
			MetaMessageType mtp = MetaMessageType.valueOf(m.getType().toByteArray()[0]);
			if (MetaMessageType.chatsip == mtp) {
				try {
					JSONObject jo = new JSONObject(m.getContent().toStringUtf8());

					// An invite older than missTimeout, measured as systemTime minus the meta's
					// time, becomes a misscall notice; any other chatsip payload with a "content"
					// field is forwarded to the SIP UDP client and produces no notice.
					if (jo.has("isInvite") && jo.getInt("isInvite") == 1 && SyncSipUDPClient.instance().systemTime - m.getTime() > SyncSipUDPClient.instance().missTimeout) {
						rnotice = new WeimiNotice(NoticeType.misscall, m.getTime(), jo.getString("from"));
					} else {
						if (jo.has("content")) {
							SyncSipUDPClient.instance().send(jo.getString("content"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (MetaMessageType.conference == mtp) {
				String json = m.getContent().toStringUtf8();
				if (json.length() != 0 && json != null) {
					WeimiNotice n = new WeimiNotice(NoticeType.conferenceResources, json, null);
					// Posted straight to the notify channel, so process still returns null for a
					// conference meta.
					NotifyCenter.clientNotifyChannel.add(n);
				}
			}
		}

		return rnotice;
	}

	private static WeimiNotice basicMetaProcess(WChatMessage.Meta m, String id, ConvType ct) {
		WeimiNotice rnotice = null;

		// Text and textext both map to textmessage, and image, video, file and audio all map to
		// filemessage; types not listed leave the result null.
		MetaMessageType tp = MetaMessageType.valueOf(m.getType().toByteArray()[0]);

		if (MetaMessageType.text == tp) {
			rnotice = new WeimiNotice(NoticeType.textmessage, getTextMsg(m, ct), id);
		} else if (MetaMessageType.customtext == tp) {
			rnotice = new WeimiNotice(NoticeType.customtext, getTextMsg(m, ct), id);
		} else if (MetaMessageType.textext == tp) {
			rnotice = new WeimiNotice(NoticeType.textmessage, getTextMsg(m, ct), id);
		} else if (MetaMessageType.emotion == tp) {
			rnotice = new WeimiNotice(NoticeType.emotion, getTextMsg(m, ct), id);
		} else if (MetaMessageType.mixed == tp) {
			rnotice = new WeimiNotice(NoticeType.mixedtextmessage, getTextMsg(m, ct), id);
		} else if (MetaMessageType.voice == tp) {
			rnotice = new WeimiNotice(NoticeType.audiomessage, getAudioMsg(m, ct), id);
		} else if (MetaMessageType.image == tp || MetaMessageType.video == tp || MetaMessageType.file == tp || MetaMessageType.audio == tp) {
			rnotice = new WeimiNotice(NoticeType.filemessage, getFileMsg(m, ct), id);
		} else if (MetaMessageType.operation == tp) {
			WChatMessage.GroupOperation goper;
			try {
				goper = WChatMessage.GroupOperation.parseFrom(m.getContent());
				// For group operations the notice id is the group id from the parsed operation,
				// not the id passed in; a parse failure leaves the result null.
				rnotice = new WeimiNotice(NoticeType.groupOperation, metaToGroupMessage(goper, m.getFrom()), goper.getGroupId());

			} catch (InvalidProtocolBufferException e) {
				if (DebugConfig.DEBUG)
					System.out.println("GroupOperation处理异常!");
			}

		} else if (MetaMessageType.property == tp) {
			// Property metas carry only the message id in a GMembers notice.
			rnotice = new WeimiNotice(NoticeType.GMembers, m.getId(), id);

		}
		return rnotice;
	}

	static SystemMessage getSysMsg(WChatMessage.Meta m) {
		SystemMessage sysMsg = new SystemMessage();
		sysMsg.msgId = m.getId();
		sysMsg.fromuid = m.getFrom();
		// Widening to long before multiplying keeps the seconds-to-milliseconds conversion out of
		// 32-bit overflow: 1700000000 seconds becomes 1700000000000 ms.
		sysMsg.time = ((long) m.getTime()) * 1000;
		sysMsg.content = m.getContent().toStringUtf8();
		return sysMsg;
	}

	public static TextMessage getTextMsg(WChatMessage.Meta m, ConvType ct) {
		TextMessage textMsg = new TextMessage();
		textMsg.convType = ct;
		textMsg.msgId = m.getId();
		textMsg.touid = m.getTo();
		textMsg.fromuid = m.getFrom();
		textMsg.time = ((long) m.getTime()) * 1000;
		textMsg.text = m.getContent().toStringUtf8();
		try {
			// If the extension fails to parse, padding is not set and the text message is still
			// returned.
			WChatMessage.ExtContent ext = WChatMessage.ExtContent.parseFrom(m.getContentExt());
			textMsg.padding = ext.getContent().toByteArray();
		} catch (InvalidProtocolBufferException e) {
			if (DebugConfig.DEBUG)
				System.out.println("WesyncExtContent处理异常!");
		}
		return textMsg;
	}

	/**
	 * Fills the same fields as getTextMsg except convType and touid, which are not set.
	 */
	public static TextMessage getMixedTextMsg(WChatMessage.Meta m) {
		TextMessage textMsg = new TextMessage();
		textMsg.msgId = m.getId();
		textMsg.fromuid = m.getFrom();
		textMsg.time = ((long) m.getTime()) * 1000;
		textMsg.text = m.getContent().toStringUtf8();
		try {
			WChatMessage.ExtContent ext = WChatMessage.ExtContent.parseFrom(m.getContentExt());
			textMsg.padding = ext.getContent().toByteArray();
		} catch (InvalidProtocolBufferException e) {
			if (DebugConfig.DEBUG)
				System.out.println("WesyncExtContent处理异常!");
		}
		return textMsg;
	}

	public static AudioMessage getAudioMsg(WChatMessage.Meta m, ConvType convType) {
		AudioMessage audioMessage = new AudioMessage();
		audioMessage.convType = convType;
		audioMessage.msgId = m.getId();
		audioMessage.touid = m.getTo();
		audioMessage.fromuid = m.getFrom();
		audioMessage.time = ((long) m.getTime()) * 1000;
		// Span fields are set only when the meta carries a span id; otherwise isSpan keeps its
		// default.
		if (m.hasSpanId()) {
			audioMessage.isSpan = true;
			audioMessage.spanId = m.getSpanId();
			audioMessage.spanSequenceNo = m.getSpanSequenceNo();
		}
		audioMessage.audioData = m.getContent().toByteArray();
		try {
			WChatMessage.ExtContent ext = WChatMessage.ExtContent.parseFrom(m.getContentExt());
			audioMessage.padding = ext.getContent().toByteArray();
		} catch (InvalidProtocolBufferException e) {
			if (DebugConfig.DEBUG)
				System.out.println("WesyncExtContent处理异常!");
		}

		return audioMessage;
	}

	public static FileMessage getFileMsg(WChatMessage.Meta m, ConvType convType) {
		FileMessage fileMessage = new FileMessage();
		fileMessage.convType = convType;
		fileMessage.msgId = m.getId();
		fileMessage.touid = m.getTo();
		fileMessage.fromuid = m.getFrom();
		fileMessage.time = ((long) m.getTime()) * 1000;
		byte[] typeBytes = m.getType().toByteArray();
		fileMessage.type = MetaMessageType.valueOf(typeBytes[0]);
		// For file-like types the content holds the file id as UTF-8 text, while name, length,
		// piece size and thumbnail come from the extension and are not set if it fails to parse.
		fileMessage.fileId = m.getContent().toStringUtf8();
		try {
			WChatMessage.ExtContent ext = WChatMessage.ExtContent.parseFrom(m.getContentExt());
			fileMessage.padding = ext.getContent().toByteArray();
			fileMessage.thumbData = null;
			if (ext.getThumbnail().toByteArray() != null) {
				fileMessage.thumbData = ext.getThumbnail().toByteArray();
			}
			fileMessage.filename = ext.getName();
			fileMessage.fileLength = ext.getLength();
			fileMessage.pieceSize = ext.getPiecesize();
		} catch (InvalidProtocolBufferException e) {
			if (DebugConfig.DEBUG)
				System.out.println("WesyncExtContent处理异常!");
		}

		return fileMessage;
	}

	static GroupMessage metaToGroupMessage(WChatMessage.GroupOperation gp, String fromUid) {
		GroupMessage gmsg = new GroupMessage();
		gmsg.fromuid = fromUid;
		gmsg.gid = gp.getGroupId();
		gmsg.uid = gp.getUsername();
		// Like the meta type, the group operation type is taken from the first byte of its byte
		// string.
		gmsg.type = GroupOperationType.valueOf(gp.getType().toByteArray()[0]);
		return gmsg;
	}
}
