/*
 * Builds the request packets for the chat protocol. Each method fills a protobuf request or Meta
 * and passes the serialized bytes, a per-request string code, WeimiSort.wchat and a Command to
 * WeimiUtil.generateRequestEntity. Most methods wrap the result in a MessageEntity for the caller
 * to send. sync is the stateful path: it shares WChatStore's syncFolder, syncKeys, sendMeta and
 * messageQ. It marks the folder as syncing, picks a sync key, drains up to 20 pending metas into
 * the request and puts it on messageQ. The folderSync method writes syncKeys, so a later sync with
 * a null key picks up the key it stored.
 */
package com.zalvilix.wchat.util;

import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protocol.Command;
import com.zalvilix.wchat.protocol.FolderID;
import com.zalvilix.wchat.protocol.GroupOperationType;
import com.zalvilix.wchat.protocol.MetaMessageType;
import com.zalvilix.wchat.protocol.WChatMessage.ExtContent;
import com.zalvilix.wchat.protocol.WChatMessage.GroupOperation;
import com.zalvilix.wchat.protocol.WChatMessage.Meta;
import com.zalvilix.wchat.protocol.WChatMessage.MetaSet;
import com.zalvilix.wchat.protocol.WeimiSort;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 用于创建不同的消息对象
 */
public class WChatUtil {
	/**
	 * Key that sync sends and stores for a folder when no key is passed and none is stored yet.
	 */
	public static String TAG_SYNC_KEY = "0";

	/**
	 * Both singletons are fetched once, when the class loads, and every static method below shares
	 * them.
	 */
	private static WChatStore wChatStore = WChatStore.getWChatStore();
	private static ManagerCenter managerCenter = ManagerCenter.getInstance();

	/**
	 * 创建同步目录请求数据包
	 * 
	 * @return MessageEntity
	 */
	public static MessageEntity folderSync(String folderId, String syncKey) {
		// This resets the stored key to the page key, so a later sync(folderId, null) sends it for
		// this folder.
		wChatStore.syncKeys.put(folderId, syncKey);

		// Carries the folder id and the key just stored, so the request and syncKeys hold the same
		// value.
		com.zalvilix.wchat.protocol.WChatMessage.FolderSyncReq req = com.zalvilix.wchat.protocol.WChatMessage.FolderSyncReq
				.newBuilder().setId(folderId).setKey(syncKey).build();

		byte[] entity = WeimiUtil.generateRequestEntity(
				"8", WeimiSort.wchat,
				req.toByteString(), Command.FolderSync);
		return new MessageEntity(entity);
	}

	/**
	 * 删除与touid会话目录内容的数据包
	 * 
	 * @return MessageEntity
	 */
	public static MessageEntity folderDelete(String touid) {
		// The content-only flag is always true here; only the peer id varies between calls.
		com.zalvilix.wchat.protocol.WChatMessage.FolderDeleteReq req = com.zalvilix.wchat.protocol.WChatMessage.FolderDeleteReq
				.newBuilder().setUserChatWith(touid).setIsContentOnly(true)
				.build();

		byte[] entity = WeimiUtil.generateRequestEntity(
				"10", WeimiSort.wchat,
				req.toByteString(), Command.FolderDelete);
		return new MessageEntity(entity);
	}

	/**
	 * 创建新的目录的数据包 
	 * 
	 * @return MessageEntity
	 */
	public static MessageEntity folderCreate(String touid) {
		com.zalvilix.wchat.protocol.WChatMessage.FolderCreateReq req = com.zalvilix.wchat.protocol.WChatMessage.FolderCreateReq
				.newBuilder().setUserChatWith(touid).build();

		byte[] entity = WeimiUtil.generateRequestEntity(
				"9", WeimiSort.wchat,
				req.toByteString(), Command.FolderCreate);
		return new MessageEntity(entity);
	}

	/**
	 * 发送文件数据包，分段
	 * 
	 * @return 请求数据
	 */
	public static byte[] sendFile(int index, int limit, byte[] data, String uuid) {
		// The request carries exactly one slice with the given index, limit and a copy of data.
		// Unlike the other builders, this returns raw bytes rather than a MessageEntity.
		com.zalvilix.wchat.protocol.WChatMessage.DataSlice slice = com.zalvilix.wchat.protocol.WChatMessage.DataSlice
				.newBuilder().setIndex(index).setLimit(limit)
				.setData(com.zalvilix.wchat.protobuf.ByteString.copyFrom(data))
				.build();
		com.zalvilix.wchat.protocol.WChatMessage.FileData req = com.zalvilix.wchat.protocol.WChatMessage.FileData
				.newBuilder().setId(uuid).addSlice(slice).build();

		return WeimiUtil.generateRequestEntity(
				"15", WeimiSort.wchat,
				req.toByteString(), Command.SendFile);
	}

	/**
	 * 创建get文件的数据包
	 * 
	 * @return MessageEntity
	 */
	public static MessageEntity getFile(String uuid, int limit, int index)
			throws WChatException {
		// This slice has no data: it names only the index and limit of the piece to fetch.
		com.zalvilix.wchat.protocol.WChatMessage.DataSlice slice = com.zalvilix.wchat.protocol.WChatMessage.DataSlice
				.newBuilder().setIndex(index).setLimit(limit).build();
		com.zalvilix.wchat.protocol.WChatMessage.FileData req = com.zalvilix.wchat.protocol.WChatMessage.FileData
				.newBuilder().setId(uuid).addSlice(slice).build();

		byte[] entity = WeimiUtil.generateRequestEntity(
				"16", WeimiSort.wchat,
				req.toByteString(), Command.GetFile);
		return new MessageEntity(entity);
	}

	/**
	 * 创建get文件的数据包
	 * 
	 * @return MessageEntity
	 */
	public static MessageEntity getFile(String uuid) throws WChatException {
		// No slice is added, so the request names only the file id.
		com.zalvilix.wchat.protocol.WChatMessage.FileData req = com.zalvilix.wchat.protocol.WChatMessage.FileData
				.newBuilder().setId(uuid).build();

		byte[] entity = WeimiUtil.generateRequestEntity(
				"16", WeimiSort.wchat,
				req.toByteString(), Command.GetFile);
		return new MessageEntity(entity);
	}

	/**
	 * 创建发送文本消息的元数据对象
	 * 
	 * @return Meta
	 */
	public static Meta generatedTextMeta(String withtag, String touid,
			String content, byte[] data, MetaMessageType type) {
		// A null extension payload becomes a single zero byte, so ExtContent always has content
		// set.
		if (data == null) {
			data = new byte[1];
		}
		ExtContent ext = ExtContent.newBuilder()
				.setContent(com.zalvilix.wchat.protobuf.ByteString.copyFrom(data)).build();
		com.zalvilix.wchat.protocol.WChatMessage.Meta.Builder meta = Meta
				.newBuilder();
		
		// The sender is always the current uid. The type goes as a one-byte ByteString and the
		// text as UTF-8. contentExt holds the serialized ExtContent bytes, not a nested message.
		meta.setFrom(managerCenter.getUid()).setId(withtag).setTo(touid)
				.setType(com.zalvilix.wchat.protobuf.ByteString.copyFrom(new byte[] { type
						.toByte() })).setContent(com.zalvilix.wchat.protobuf.ByteString.copyFromUtf8(content))
				.setContentExt(ext.toByteString());

		return meta.build();
	}

	/**
	 * 创建音频数据消息的元数据对象
	 * 
	 * @return Meta
	 */
	public static Meta generatedVoiceMeta(String msgid, String touid,
			byte[] buffer, byte[] data) {

		if (data == null) {
			data = new byte[1];
		}
		ExtContent ext = ExtContent.newBuilder()
				.setContent(com.zalvilix.wchat.protobuf.ByteString.copyFrom(data)).build();
		com.zalvilix.wchat.protocol.WChatMessage.Meta.Builder meta = Meta
				.newBuilder();

		// The type is fixed to voice, and the content is the raw audio buffer, not a UTF-8 string.
		meta.setFrom(managerCenter.getUid())
				.setId(msgid)
				.setTo(touid)
				.setType(com.zalvilix.wchat.protobuf.ByteString.copyFrom(new byte[] { MetaMessageType.voice
						.toByte() })).setContent(com.zalvilix.wchat.protobuf.ByteString.copyFrom(buffer))
				.setContentExt(ext.toByteString());

		return meta.build();
	}

	/**
	 * 创建连续语音消息的消息对象
	 * 
	 * @return Meta
	 */
	public static Meta generatedContinuousVoiceMeta(String msgid, String touid,
			String spanid, int spanNo, byte[] data, byte[] tail) {

		// A null tail becomes a single zero byte, the same as the data fallback in the other meta
		// builders.
		if (tail == null) {
			tail = new byte[1];
		}

		ExtContent extContent = ExtContent.newBuilder()
				.setContent(com.zalvilix.wchat.protobuf.ByteString.copyFrom(tail))
				.build();

		com.zalvilix.wchat.protocol.WChatMessage.Meta.Builder meta = Meta
				.newBuilder();

		// spanId and spanSequenceNo are set alongside the usual fields, so every meta of one span
		// shares spanid and carries its own spanNo.
		meta.setFrom(managerCenter.getUid())
				.setId(msgid)
				.setTo(touid)
				.setSpanId(spanid)
				.setSpanSequenceNo(spanNo)
				.setType(com.zalvilix.wchat.protobuf.ByteString.copyFrom(new byte[] { MetaMessageType.voice
						.toByte() }))
				.setContent(com.zalvilix.wchat.protobuf.ByteString.copyFrom(data))
				.setContentExt(extContent.toByteString());
		

		return meta.build();
	}

	/**
	 * 创建文件资源的消息对象
	 * 
	 * @return Meta
	 */
	public static Meta generatedFileMeta(
			String msgid,
			String uuid,
			String touid,
			MetaMessageType type, 
			byte[] miniature,
			byte[] padding, 
			int fileLen,
			String fileName, 
			int pieceSize) {

		// For files, the extension carries the length, name and piece size, while the meta content
		// holds only the uuid as UTF-8.
		ExtContent.Builder ext = ExtContent.newBuilder();

		if (padding == null) {
			padding = new byte[1];
		}

		ext.setContent(com.zalvilix.wchat.protobuf.ByteString.copyFrom(padding));
		ext.setLength(fileLen);
		ext.setName(fileName);
		ext.setPiecesize(pieceSize);

		com.zalvilix.wchat.protocol.WChatMessage.Meta.Builder meta = Meta
				.newBuilder();
		meta.setFrom(managerCenter.getUid())
				.setId(msgid)
				.setTo(touid)
				.setType(com.zalvilix.wchat.protobuf.ByteString.copyFrom(new byte[] { type
						.toByte() }))
				.setContent(com.zalvilix.wchat.protobuf.ByteString.copyFromUtf8(uuid));

		// A thumbnail is added only when miniature is non-null; otherwise the field stays unset.
		if (miniature != null) {
			ext.setThumbnail(com.zalvilix.wchat.protobuf.ByteString.copyFrom(miniature));
		}
		// The extension is built last, after the optional thumbnail, so the thumbnail is included
		// in contentExt.
		meta.setContentExt(ext.build().toByteString());
		return meta.build();
	}

	/**
	 * 构造同步消息并放入发送队列
	 * 
	 * @return 是否已放入队列，该目录正在同步时返回false
	 */
	public static synchronized boolean sync(String folderId, String key)
			throws WChatException {
		// Only one sync per folder can be in flight. The method is synchronized, so the check and
		// the add below happen as one step. This method removes the folder from syncFolder only
		// when its request cannot be queued, so later calls for it return false until it is
		// cleared.
		if (wChatStore.syncFolder.contains(folderId)) {
			if (DebugConfig.DEBUG)
				System.out.println(folderId + " is syncing! return sync");
			String log = folderId + " is syncing! return sync";
			WeimiNotice notice = new WeimiNotice(NoticeType.logging,
					log, "");
			NotifyCenter.clientNotifyChannel.add(notice);
			return false;
		} else {
			// 正在做sync，其他sync等一下
			wChatStore.syncFolder.add(folderId);
		}
		String log = "doing the sync with folder : " + folderId;
		WeimiNotice notice = new WeimiNotice(NoticeType.logging, log,
				"");
		NotifyCenter.clientNotifyChannel.add(notice);
		// This stays false on every path, including the first sync that uses TAG_SYNC_KEY.
		Boolean isFullSync = false;
		String synckey;
		// An explicit key wins and also replaces the stored key, so the next null-key sync of this
		// folder reuses it.
		if (key != null) {
			synckey = key;
			wChatStore.syncKeys.put(folderId, synckey);
		} else {
			// Without a key, the stored one is used; a missing entry falls back to TAG_SYNC_KEY,
			// which is then stored.
			synckey = wChatStore.syncKeys.get(folderId);
			if (synckey == null) {// 证明是第一次
				if (DebugConfig.DEBUG)
					System.out.println("首次访问，初始化synckey，全量");
				synckey = WChatUtil.TAG_SYNC_KEY;
				wChatStore.syncKeys.put(folderId, synckey);
			}
		}
		com.zalvilix.wchat.protocol.WChatMessage.SyncReq.Builder syncreqBuilder = com.zalvilix.wchat.protocol.WChatMessage.SyncReq
				.newBuilder().setFolderId(folderId)
				.setIsFullSync(isFullSync.booleanValue()).setKey(synckey);

		// The queue is removed from the map before it is read. Metas added for this folder during
		// the build go into a new queue rather than this one; a remainder put back takes them in.
		Queue<Meta> metaQueue = wChatStore.sendMeta.remove(folderId);
		// Collects the ids of the metas placed in this request, in order, for the MessageEntity
		// below.
		List<String> msgid = new ArrayList<String>();
		if (metaQueue != null) {
			// Each request carries at most 20 pending metas. With 45 queued, 20 are polled and
			// sent, and the other 25 are put back for the next sync, ahead of any queued meanwhile.
			// With 20 or fewer, all are sent and the queue is not put back.
			int max = 20;
			if (metaQueue.size() > max) {
				for (int i = 1; i <= max; i++) {
					Meta m = metaQueue.poll();
					syncreqBuilder.addClientChanges(m);
					msgid.add(m.getId());
				}
				// put returns any queue stored for this folder while the batch was built. Those
				// metas are appended behind the 25 left over, so older metas stay first.
				Queue<Meta> added = wChatStore.sendMeta.put(folderId, metaQueue);
				if (added != null) {
					metaQueue.addAll(added);
				}
			} else {
				// Iteration does not empty the queue, but it was already removed from sendMeta, so
				// these metas are no longer pending there.
				for (Meta m : metaQueue) {
					syncreqBuilder.addClientChanges(m);
					msgid.add(m.getId());
				}
			}

		}
		Command command = Command.Sync;
		// The folder id is split on "-", and Room is chosen only when there are at least three
		// parts and the second equals FolderID.ROOM_TAG. With parts {x, ROOM_TAG, y} the command
		// is Room; with {x, y} it stays Sync.
		String[] parts = folderId.split("-");
		if (parts.length > 2) {
			if (FolderID.ROOM_TAG.equals(parts[1])) {
				command = Command.Room;
			}
		}
		byte[] entity = WeimiUtil.generateRequestEntity(
				"7", WeimiSort.wchat,
				syncreqBuilder.build().toByteString(), command);
		// Unlike the other builders, this entity also carries the folder id and the sent meta ids.
		MessageEntity messageEntity = new MessageEntity(folderId, msgid, entity);

		if (DebugConfig.DEBUG)
			System.out
					.println(msgid
							+ "############################### send sync request ###############################");
		try {
			// put on messageQ can wait and be interrupted; only in that case does this method undo
			// the syncing mark itself.
			wChatStore.messageQ.put(messageEntity);
		} catch (InterruptedException e) {
			// Nothing went out: the metas go back in front of the folder's queue, and the folder
			// stops syncing so that a later sync can send them.
			if (!msgid.isEmpty()) {
				// The builder's client changes list holds the polled metas in their original
				// order, so they are restored exactly.
				Queue<Meta> taken = new LinkedList<Meta>(syncreqBuilder.getClientChangesList());
				Queue<Meta> queued = wChatStore.sendMeta.put(folderId, taken);
				if (queued != null) {
					taken.addAll(queued);
				}
			}
			wChatStore.syncFolder.remove(folderId);
			log = "sync process InterruptedException about the "
					+ folderId;
			notice = new WeimiNotice(NoticeType.logging, log, "");
			NotifyCenter.clientNotifyChannel.add(notice);
			// 请求放进队列中去的时候被中断掉
			throw new WChatException("sync请求被中断", e, 608);
		}
		return true;
	}

	/**
	 * 获取未读消息
	 */
	public static void getUnreadItem() {
		// This request has no body; only the code and command identify it.
		byte[] entity = WeimiUtil.generateRequestEntity(
				"14", WeimiSort.wchat, null,
				Command.GetItemUnread);
		WeimiNotice notice = new WeimiNotice(NoticeType.logging, "processing the GetItemUnread.", "");
		NotifyCenter.clientNotifyChannel.add(notice);
		MessageEntity messageEntity = new MessageEntity(entity);
		if (DebugConfig.DEBUG)
			System.out
					.println("############################### send getUnreadItem request ###############################");
		try {
			// If interrupted, the request is dropped, the caller gets a 608 exception notice and
			// the interrupt status is kept.
			wChatStore.messageQ.put(messageEntity);
		} catch (InterruptedException e) {
			// Restores the interrupt flag cleared by the interrupted put, so callers up the stack
			// can still see it.
			Thread.currentThread().interrupt();
			WChatException wChatException = new WChatException(
					"getUnreadItem请求被中断", e, 608);
			// Unlike sync, this method does not throw; the failure reaches the client only as an
			// exception notice.
			NotifyCenter.clientNotifyChannel.add(new WeimiNotice(
					NoticeType.exception, wChatException, wChatException.getMessage()));
		}
	}

	/**
	 * 群聊创建
	 * 
	 * @return MessageEntity 构建完成的消息实体
	 */
	public static MessageEntity groupCreate(HashSet<String> members) {
		// The current user is set as the chat partner, and the members are added as the other
		// users. Iteration order of the HashSet decides their order in the request.
		com.zalvilix.wchat.protocol.WChatMessage.FolderCreateReq.Builder builder = com.zalvilix.wchat.protocol.WChatMessage.FolderCreateReq
				.newBuilder().setUserChatWith(
						managerCenter.getUid());
		builder.addAllAnotherUser(members);

		byte[] entity = WeimiUtil.generateRequestEntity(
				"13", WeimiSort.wchat,
				builder.build().toByteString(), Command.FolderCreate);
		return new MessageEntity(entity);
	}

	/**
	 * 群成员的操作，退出群聊时只操作当前用户
	 * 
	 * @return MessageEntity 构建完成的消息实体
	 */
	public static MessageEntity groupMemberManager(String groupId,
			HashSet<String> userid, GroupOperationType operType, String msgid) {
		MetaSet metaSet = null;
		// For every operation except quitGroup, one meta is built per uid in userid. All of them
		// share msgid, the sender and the "group" target, and differ only in the username. An
		// empty userid set gives an empty MetaSet.
		if (GroupOperationType.quitGroup != operType) {
			HashSet<Meta> metas = new HashSet<Meta>();
			for (String uid : userid) {
				GroupOperation groupOper = GroupOperation.newBuilder()
						.setGroupId(groupId)
						.setType(com.zalvilix.wchat.protobuf.ByteString.copyFrom(new byte[] { operType
								.toByte() })).setUsername(uid).build();
				Meta operMeta = Meta
						.newBuilder()
						.setId(msgid)
						.setType(com.zalvilix.wchat.protobuf.ByteString.copyFrom(new byte[] { MetaMessageType.operation
								.toByte() }))
						.setFrom(managerCenter.getUid()).setTo("group")
						.setContent(groupOper.toByteString()).build();
				metas.add(operMeta);
			}
			// The MetaSet takes the metas in HashSet iteration order, not the order of userid.
			metaSet = MetaSet.newBuilder().addAllMeta(metas).build();
		} else {
			// Quitting ignores userid and names only the current user in a single operation meta.
			GroupOperation groupOper = GroupOperation.newBuilder()
					.setGroupId(groupId)
					.setType(com.zalvilix.wchat.protobuf.ByteString.copyFrom(new byte[] { operType
							.toByte() }))
					.setUsername(managerCenter.getUid()).build();
			Meta operMeta = Meta
					.newBuilder()
					.setId(msgid)
					.setType(com.zalvilix.wchat.protobuf.ByteString.copyFrom(new byte[] { MetaMessageType.operation
							.toByte() })).setFrom(managerCenter.getUid())
					.setTo("group").setContent(groupOper.toByteString())
					.build();
			metaSet = MetaSet.newBuilder().addMeta(operMeta).build();
		}

		// Both branches send a MetaSet under the same code and the ItemOperations command.
		byte[] entity = WeimiUtil.generateRequestEntity(
				"17", WeimiSort.wchat,
				metaSet.toByteString(), Command.ItemOperations);
		return new MessageEntity(entity);
	}
}
