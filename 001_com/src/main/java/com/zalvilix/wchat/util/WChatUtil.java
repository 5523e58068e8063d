/*
 * Builds protobuf requests for the chat service and encodes each one with
 * WeimiUtil.generateRequestEntity, under a fixed string and a Command. Most methods return the
 * encoded bytes, usually wrapped in a MessageEntity, for the caller to send; sync and
 * getUnreadItem put their entity on the store's messageQ themselves. The generated*Meta methods
 * build Meta records with the current uid from ManagerCenter as sender. sync sends the metas
 * queued in the store's sendMeta, reads and updates the shared syncKeys, and marks the folder in
 * syncFolder, the same collections that folderSync and WChatStore's reset methods change.
 */
package com.zalvilix.wchat.util;

import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;
import com.google.protobuf.ByteString;
import com.zalvilix.wchat.protocol.Command;
import com.zalvilix.wchat.protocol.FolderID;
import com.zalvilix.wchat.protocol.GroupOperationType;
import com.zalvilix.wchat.protocol.MetaMessageType;
import com.zalvilix.wchat.protocol.WChatMessage;
import com.zalvilix.wchat.protocol.WeimiSort;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import test.FileLogger;

public class WChatUtil {
	/**
	 * This store is shared with its other users, and sync changes its syncKeys, syncFolder and
	 * sendMeta.
	 */
	private WChatStore wChatStore;
	private ManagerCenter managerCenter;

	public WChatUtil(ManagerCenter managerCenter, WChatStore wChatStore) {
		this.managerCenter = managerCenter;
		this.wChatStore = wChatStore;
	}

	/**
	 * Overwrites the folder's stored key with the given page key, so the next sync() on this
	 * folder also starts from that key.
	 */
	public MessageEntity folderSync(String folderId, String syncKey) {
		wChatStore.syncKeys.put(folderId, syncKey);
		WChatMessage.FolderSyncReq req = WChatMessage.FolderSyncReq
				.newBuilder().setId(folderId).setKey(syncKey).build();
		if (DebugConfig.DEBUG){
			// Element 1 of a new exception's stack trace is the frame of the calling method, so
			// the debug line names the caller and not this method.
			System.out.println(new Exception().getStackTrace()[1].getMethodName() + " " + req);
		}
		byte[] entity = WeimiUtil.generateRequestEntity(
				"8", WeimiSort.wchat,
				req.toByteString(), Command.FolderSync);
		return new MessageEntity(entity);
	}

	// 删除 c->s
	public MessageEntity folderDelete(String touid) {
		WChatMessage.FolderDeleteReq req = WChatMessage.FolderDeleteReq
				.newBuilder().setUserChatWith(touid).setIsContentOnly(true)
				.build();
		if (DebugConfig.DEBUG){
			System.out.println(new Exception().getStackTrace()[1].getMethodName() + " " + req);
		}
		byte[] entity = WeimiUtil.generateRequestEntity(
				"10", WeimiSort.wchat,
				req.toByteString(), Command.FolderDelete);
		return new MessageEntity(entity);
	}

	public MessageEntity folderCreate(String touid) {
		WChatMessage.FolderCreateReq req = WChatMessage.FolderCreateReq
				.newBuilder().setUserChatWith(touid).build();
		if (DebugConfig.DEBUG){
			System.out.println(new Exception().getStackTrace()[1].getMethodName() + " " + req);
		}
		byte[] entity = WeimiUtil.generateRequestEntity(
				"9", WeimiSort.wchat,
				req.toByteString(), Command.FolderCreate);
		return new MessageEntity(entity);
	}

	/**
	 * Returns the encoded bytes directly, not a MessageEntity. All of sendBuf is copied into the
	 * single slice, so the caller passes an array that holds exactly the slice's bytes.
	 */
	public byte[] sendFile(int index, int limit, byte[] sendBuf, String fileId) {
		WChatMessage.DataSlice slice = WChatMessage.DataSlice.newBuilder()
				.setIndex(index).setLimit(limit)
				.setData(ByteString.copyFrom(sendBuf)).build();
		WChatMessage.FileData req = WChatMessage.FileData.newBuilder().setId(fileId)
				.addSlice(slice).build();
		if (DebugConfig.DEBUG){
			System.out.println(new Exception().getStackTrace()[1].getMethodName());
		}
		return WeimiUtil.generateRequestEntity(
				"15", WeimiSort.wchat,
				req.toByteString(), Command.SendFile);
	}

	/**
	 * Asks for one slice of the file, chosen by index and limit; the overload below sends only the
	 * file id, with no slice.
	 */
	public MessageEntity getFile(String fileId, int limit, int index)
			throws WChatException {
		WChatMessage.DataSlice slice = WChatMessage.DataSlice.newBuilder()
				.setIndex(index).setLimit(limit).build();
		WChatMessage.FileData req = WChatMessage.FileData.newBuilder().setId(fileId)
				.addSlice(slice).build();
		if (DebugConfig.DEBUG){
			System.out.println(new Exception().getStackTrace()[1].getMethodName());
		}
		byte[] entity = WeimiUtil.generateRequestEntity(
				"16", WeimiSort.wchat,
				req.toByteString(), Command.GetFile);
		return new MessageEntity(entity);
	}

	public MessageEntity getFile(String fileId) throws WChatException {
		WChatMessage.FileData req = WChatMessage.FileData.newBuilder()
				.setId(fileId).build();
		if (DebugConfig.DEBUG){
			System.out.println(new Exception().getStackTrace()[1].getMethodName());
		}
		byte[] entity = WeimiUtil.generateRequestEntity(
				"16", WeimiSort.wchat,
				req.toByteString(), Command.GetFile);
		return new MessageEntity(entity);
	}

	public WChatMessage.Meta generatedTextMeta(String msgId, String touid,
			String text, byte[] padding, MetaMessageType type) {
		// A null padding becomes a single zero byte, so the ext content always has content; the
		// type is one byte from type.toByte(), and the text is encoded as UTF-8.
		if (null == padding) {
			padding = new byte[] { 0 };
		}
		WChatMessage.ExtContent contentExt = WChatMessage.ExtContent.newBuilder()
				.setContent(ByteString.copyFrom(padding)).build();
		WChatMessage.Meta.Builder metaBuilder = WChatMessage.Meta.newBuilder();
		metaBuilder.setFrom(managerCenter.getUid()).setId(msgId).setTo(touid)
				.setType(ByteString.copyFrom(new byte[] { type.toByte() }))
				.setContent(ByteString.copyFromUtf8(text))
				.setContentExt(contentExt.toByteString());
		if (DebugConfig.DEBUG){
			System.out.println(new Exception().getStackTrace()[1].getMethodName());
		}
		return metaBuilder.build();
	}

	public WChatMessage.Meta generatedVoiceMeta(String msgId, String touid,
			byte[] audioData, byte[] padding) {
		if (null == padding) {
			padding = new byte[] { 0 };
		}
		WChatMessage.ExtContent contentExt = WChatMessage.ExtContent.newBuilder()
				.setContent(ByteString.copyFrom(padding)).build();
		WChatMessage.Meta.Builder metaBuilder = WChatMessage.Meta.newBuilder();
		// A single voice clip is its own span: the span id is the message id and the sequence
		// number is -1, while the continuous variant below takes both from the caller.
		metaBuilder
				.setFrom(managerCenter.getUid())
				.setId(msgId)
				.setTo(touid)
				.setSpanId(msgId)
				.setSpanSequenceNo(-1)
				.setType(
						ByteString.copyFrom(new byte[] { MetaMessageType.voice
								.toByte() }))
				.setContent(ByteString.copyFrom(audioData))
				.setContentExt(contentExt.toByteString());
		if (DebugConfig.DEBUG){
			System.out.println(new Exception().getStackTrace()[1].getMethodName());
		}
		return metaBuilder.build();
	}

	public WChatMessage.Meta generatedContinuousVoiceMeta(String msgId,
			String touid, String spanId, int spanSequenceNo, byte[] audioData,
			byte[] padding) {
		if (null == padding) {
			padding = new byte[] { 0 };
		}
		WChatMessage.ExtContent contentExt = WChatMessage.ExtContent.newBuilder()
				.setContent(ByteString.copyFrom(padding)).build();
		WChatMessage.Meta.Builder metaBuilder = WChatMessage.Meta.newBuilder();
		metaBuilder
				.setFrom(managerCenter.getUid())
				.setId(msgId)
				.setTo(touid)
				.setSpanId(spanId)
				.setSpanSequenceNo(spanSequenceNo)
				.setType(
						ByteString.copyFrom(new byte[] { MetaMessageType.voice
								.toByte() }))
				.setContent(ByteString.copyFrom(audioData))
				.setContentExt(contentExt.toByteString());
		if (DebugConfig.DEBUG){
			System.out.println(new Exception().getStackTrace()[1].getMethodName());
		}
		return metaBuilder.build();
	}

	public WChatMessage.Meta generatedFileMeta(String msgId, String fileId,
			String touid, MetaMessageType type, byte[] thumbnail,
			byte[] padding, int fileLength, String filename, int pieceSize) {
		// The meta content is the file id in UTF-8, and the file's length, name, piece size and
		// padding go in the ext content.
		WChatMessage.ExtContent.Builder contentExt = WChatMessage.ExtContent.newBuilder();
		if (null == padding) {
			padding = new byte[] { 0 };
		}
		contentExt.setContent(ByteString.copyFrom(padding));
		contentExt.setLength(fileLength);
		contentExt.setName(filename);
		contentExt.setPiecesize(pieceSize);
		WChatMessage.Meta.Builder metaBuilder = WChatMessage.Meta.newBuilder();
		metaBuilder
				.setFrom(managerCenter.getUid())
				.setId(msgId)
				.setTo(touid)
				.setType(ByteString.copyFrom(new byte[] { type.toByte() }))
				.setContent(ByteString.copyFromUtf8(fileId));
		// With a null thumbnail the ext content carries no thumbnail field.
		if (null != thumbnail) {
			contentExt.setThumbnail(ByteString.copyFrom(thumbnail));
		}
		metaBuilder.setContentExt(contentExt.build().toByteString());
		if (DebugConfig.DEBUG){
			System.out.println(new Exception().getStackTrace()[1].getMethodName());
		}
		return metaBuilder.build();
	}

	/**
	 * 同步
	 */
	public synchronized boolean sync(String folderId, String shieldSyncKey)
			throws WChatException {
		// Only one sync runs per folder. Because the method is synchronized, this check and the
		// add below are atomic for callers of this instance. This method removes folderId from
		// syncFolder only when its request cannot be queued.
		if (wChatStore.syncFolder.contains(folderId)) {
			// A refused call posts a logging notice with the key it was given and returns false,
			// without changing any key or queue.
			if (DebugConfig.DEBUG)
				System.out.println(folderId + " is syncing! return sync");
			String log = folderId + " is syncing! return sync key="
					+ shieldSyncKey;
			WeimiNotice notice = new WeimiNotice(NoticeType.logging, log, "");
			NotifyCenter.clientNotifyChannel.add(notice);
			return false;
		}

		// 将正在同步的folder添加到正在同步列表
		wChatStore.syncFolder.add(folderId);
		String log = "doing the sync with folder : " + folderId;
		if (DebugConfig.INFO){
			System.out.println(FileLogger.getSystemTime() + " " + log);
		}
		WeimiNotice notice = new WeimiNotice(NoticeType.logging, log, "");
		NotifyCenter.clientNotifyChannel.add(notice);
		String syncKey;
		// Stays false, because no path in this method sets it to true.
		Boolean isFullSync = false;
		// A key given by the caller wins and is stored for the folder. Otherwise the stored key is
		// used, and a folder without one starts from TAG_SYNC_KEY, which is stored so later syncs
		// reuse it until it is replaced.
		if (shieldSyncKey != null) {
			syncKey = shieldSyncKey;
			wChatStore.syncKeys.put(folderId, syncKey);
		} else {
			syncKey = wChatStore.syncKeys.get(folderId);
			if (null == syncKey) {
				if (DebugConfig.DEBUG)
					System.out.println("首次访问，初始化synckey，全量");
				syncKey = wChatStore.TAG_SYNC_KEY;
				wChatStore.syncKeys.put(folderId, syncKey);
			}
		}

		WChatMessage.SyncReq.Builder syncreqBuilder = WChatMessage.SyncReq
				.newBuilder().setFolderId(folderId).setIsFullSync(isFullSync)
				.setKey(syncKey);

		// The folder's queue is taken out of the map. At most 20 metas go out per request, and a
		// longer queue is put back with the rest, ahead of any queued meanwhile. For example, 25
		// queued means 20 are sent and 5 wait for the next sync. A queue of 20 or fewer is sent
		// whole and not put back.
		Queue<WChatMessage.Meta> sendQueue = wChatStore.sendMeta.remove(folderId);
		List<String> msgid = new ArrayList<String>();
		if (null != sendQueue) {
			int sendQueueSize = sendQueue.size();
			if (sendQueueSize > 20) {
				for (int i = 1; i <= 20; i++) {
					// poll removes each sent meta, so only the unsent remainder is put back.
					WChatMessage.Meta m = sendQueue.poll();
					syncreqBuilder.addClientChanges(m);
					msgid.add(m.getId());
				}
				wChatStore.putBackMeta(folderId, sendQueue);
			} else {
				// Iterating leaves the queue intact, but it is no longer in the map and is dropped
				// once this request is built.
				for (WChatMessage.Meta m : sendQueue) {
					syncreqBuilder.addClientChanges(m);
					msgid.add(m.getId());
				}
			}
		}
		Command command = Command.Sync;
		// Command.Room is used when the folder id has at least three dash-separated parts and the
		// second part equals FolderID.ROOM_TAG. Any other id, such as one with only two parts,
		// uses Command.Sync.
		String[] split = folderId.split("-");
		if (split.length > 2) {
			String stem = split[1];
			if (FolderID.ROOM_TAG.equals(stem)) {
				command = Command.Room;
			}
		}

		// 同步命令
		byte[] entity = WeimiUtil.generateRequestEntity(
				"7", WeimiSort.wchat, syncreqBuilder
						.build().toByteString(), command);
		if (DebugConfig.DEBUG){
			System.out.println(new Exception().getStackTrace()[1].getMethodName());
		}
		// The entity carries the ids of the metas in this request; the list is empty when nothing
		// was queued.
		MessageEntity messageEntity = new MessageEntity(msgid, entity);

		if (DebugConfig.DEBUG)
			System.out.println(FileLogger.getSystemTime() + " " + msgid
					+ "  send sync request ###############################");
		try {
			wChatStore.messageQ.put(messageEntity);
			// true means only that the entity was handed to messageQ; the folder stays marked in
			// syncFolder.
			return true;
		} catch (InterruptedException e) {
			// Nothing went out: the metas go back in front of the folder's queue, and the folder
			// stops syncing so that a later sync can send them.
			if (!msgid.isEmpty()) {
				// getClientChangesList gives the sent metas in order. With 25 queued, the 5 left
				// over were already put back, so putting these 20 in front restores the original
				// order of all 25; with 20 or fewer, these metas are the whole queue.
				wChatStore.putBackMeta(folderId, new LinkedList<WChatMessage.Meta>(syncreqBuilder.getClientChangesList()));
			}
			// Removing the mark lets the next sync() on this folder run instead of returning
			// false.
			wChatStore.syncFolder.remove(folderId);
			WeimiNotice weimiNotice = new WeimiNotice(NoticeType.logging,
					"sync process InterruptedException about the " + folderId,
					"");
			NotifyCenter.clientNotifyChannel.add(weimiNotice);
			throw new WChatException("sync请求被中断", e, 608);
		}
	}

	public void getUnreadItem() {
		// This request has no payload and is not returned; the entity goes straight onto the
		// store's send queue below.
		byte[] entity = WeimiUtil.generateRequestEntity(
				"14", WeimiSort.wchat, null,
				Command.GetItemUnread);
		WeimiNotice notice = new WeimiNotice(NoticeType.logging,
				"processing the GetItemUnread.", "");
		NotifyCenter.clientNotifyChannel.add(notice);
		MessageEntity messageEntity = new MessageEntity(entity);
		if (DebugConfig.DEBUG) {
			System.out
					.println("############################### send getUnreadItem request ###############################");
		}
		// An interrupt while queuing drops the request, posts a 608 exception notice and keeps
		// the thread's interrupt status.
		try {
			wChatStore.messageQ.put(messageEntity);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			WChatException wChatException = new WChatException("getUnreadItem请求被中断", e, 608);
			NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.exception, wChatException, wChatException.getMessage()));
		}
	}

	public MessageEntity groupCreate(HashSet<String> groupMembers) {
		// Uses the same FolderCreate command as folderCreate, but with the current uid as the chat
		// partner and each given member added as another user.
		WChatMessage.FolderCreateReq req = WChatMessage.FolderCreateReq
				.newBuilder().setUserChatWith(managerCenter.getUid())
				.addAllAnotherUser(groupMembers).build();
		if (DebugConfig.DEBUG){
			System.out.println(new Exception().getStackTrace()[1].getMethodName() + " " + req);
		}
		byte[] entity = WeimiUtil.generateRequestEntity(
				"13", WeimiSort.wchat,
				req.toByteString(), Command.FolderCreate);
		return new MessageEntity(entity);
	}

	public MessageEntity groupMemberManager(String groupId,
			HashSet<String> groupMembers, GroupOperationType type, String withtag) {
		WChatMessage.MetaSet req = null;

		// Quitting builds one meta naming the current uid and ignores groupMembers; every other
		// type builds one meta per member.
		if (GroupOperationType.quitGroup == type) {
			WChatMessage.GroupOperation oper = WChatMessage.GroupOperation.newBuilder()
					.setGroupId(groupId)
					.setType(ByteString.copyFrom(new byte[] { type.toByte() }))
					.setUsername(managerCenter.getUid()).build();
			WChatMessage.Meta operMeta = WChatMessage.Meta
					.newBuilder()
					.setId(withtag)
					.setType(
							ByteString.copyFrom(new byte[] { MetaMessageType.operation
									.toByte() }))
					.setFrom(managerCenter.getUid()).setTo("group")
					.setContent(oper.toByteString()).build();
			req = WChatMessage.MetaSet.newBuilder().addMeta(operMeta).build();
		} else {
			// All metas share the id withtag. Each carries a different username, so none collapse
			// in the set, but HashSet iteration order decides their order in the MetaSet.
			HashSet<WChatMessage.Meta> metaSet = new HashSet<WChatMessage.Meta>();
			for (String uid : groupMembers) {
				WChatMessage.GroupOperation oper = WChatMessage.GroupOperation.newBuilder()
						.setGroupId(groupId)
						.setType(ByteString.copyFrom(new byte[] { type.toByte() }))
						.setUsername(uid).build();
				WChatMessage.Meta operMeta = WChatMessage.Meta
						.newBuilder()
						.setId(withtag)
						.setType(
								ByteString
										.copyFrom(new byte[] { MetaMessageType.operation
												.toByte() }))
						.setFrom(managerCenter.getUid()).setTo("group")
						.setContent(oper.toByteString()).build();
				metaSet.add(operMeta);
			}
			req = WChatMessage.MetaSet.newBuilder().addAllMeta(metaSet).build();
		}
		if (DebugConfig.DEBUG){
			System.out.println(new Exception().getStackTrace()[1].getMethodName() + " " + req);
		}
		byte[] entity = WeimiUtil.generateRequestEntity(
				"17", WeimiSort.wchat,
				req.toByteString(), Command.ItemOperations);
		return new MessageEntity(entity);
	}

}
