/*
 * Handles a sync response for one folder. It posts decoded server records and send
 * acknowledgements to NotifyCenter.clientNotifyChannel, stores the next sync key, and then either
 * stops syncing the folder or queues the next request. Keys, pending send timers, queued outgoing
 * records and the set of folders being synced all live in the shared wChatStore. syncContinue must
 * run after the new key is stored, because it reads the key back from wChatStore.syncKeys.
 */
package com.zalvilix.wchat.handler;

import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.SendBackMessage;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zalvilix.wchat.protocol.Command;
import com.zalvilix.wchat.protocol.FolderID;
import com.zalvilix.wchat.protocol.SyncKey;
import com.zalvilix.wchat.protocol.WChatMessage;
import com.zalvilix.wchat.protocol.Weimi;
import com.zalvilix.wchat.util.DebugConfig;
import com.zalvilix.wchat.util.MessageEntity;
import com.zalvilix.wchat.util.WeimiUtil;
import com.zalvilix.wchat.protocol.WeimiSort;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ScheduledFuture;

import test.FileLogger;

class SyncRespHandler extends BasicRespHandler {

	/**
	 * An empty or unparsable packet clears every folder from syncFolder, not just one, because the
	 * folder id is only known after parsing.
	 */
	@Override
	public void handle(Weimi.WeimiPacket packet){
		if (DebugConfig.DEBUG)
			System.out.println(FileLogger.getSystemTime() + " receive SyncRespHandler response #############################");
		WChatMessage.SyncResp resp;
		try {
			if(!packet.hasContent()){
				if(DebugConfig.INFO)System.out.println("content is empty");
				wChatStore.syncFolder.clear();
				return;
			}
			resp = WChatMessage.SyncResp.parseFrom(packet.getContent()
					.toByteArray());
		} catch (InvalidProtocolBufferException e) {
			if(DebugConfig.INFO){
				System.out.println("SyncResp处理异常!");
			}
			wChatStore.syncFolder.clear();
			return;
		}
		String folder = resp.getFolderId();
		// This captures the key used for this request before it is replaced below; a folder with
		// no key yet gets TAG_SYNC_KEY, and a response to a TAG_SYNC_KEY request never stops the
		// sync.
		String syncKey = wChatStore.syncKeys.get(folder);
		if (null == syncKey) {
			syncKey = wChatStore.TAG_SYNC_KEY;
			wChatStore.syncKeys.put(folder, syncKey);
		}
		// 处理服务器消息相关的信息
		List<WChatMessage.Meta> serverList = resp.getServerChangesList();
		if(DebugConfig.DEBUG){
			System.out.println("从服务器获取的消息数：" + serverList.size());
		}
		// The connected notice is sent once, on the first response that parses.
		if(!wChatStore.firstConnected){
			wChatStore.firstConnected = true;
			WeimiNotice rs = new WeimiNotice(NoticeType.connected, "","");
			NotifyCenter.clientNotifyChannel.add(rs);
		}
		WeimiNotice rs = null;
		String uid = managerCenter.getUid();
		for (WChatMessage.Meta meta : serverList) {
			rs = SyncDecoder.process(uid, folder, meta);
			if (rs != null) {
				NotifyCenter.clientNotifyChannel.add(rs);
			}
		}
		// 处理客户端发送相关的信息
		List<WChatMessage.Meta> clientList = resp.getClientChangesList();
		if(DebugConfig.DEBUG){
			System.out.println("从服务器获取的回执消息数：" + clientList.size());
		}
		// Client changes acknowledge sent records; only ids with a pending timer in tagTimeList
		// produce a sendback notice, so a repeated acknowledgement is ignored once the entry has
		// been removed.
		for (WChatMessage.Meta m : clientList) {
			if (m.hasContent()) {
				String msgid = m.getId();
				if (wChatStore.tagTimeList.containsKey(msgid)) {
					ScheduledFuture<?> timer = wChatStore.tagTimeList.get(msgid);
					// Cancelling the timer stops the send timeout for this id, and the stored tag
					// is removed and returned in the notice.
					boolean cancelled = timer.cancel(true);
					if(DebugConfig.DEBUG)System.out.println("taskbool:"+cancelled+":"+timer.isCancelled());
					wChatStore.tagTimeList.remove(msgid);
					String tag = wChatStore.getAndRemoveMsgId(msgid);
					SendBackMessage sendBackMessage = new SendBackMessage();
					sendBackMessage.withtag = tag;
					sendBackMessage.sendbacktime = m.getTime() * 1000L;
					// Here the record content is the server's message id, and its time is scaled
					// by 1000 like the decoded messages.
					sendBackMessage.serverMsgId = m.getContent().toStringUtf8();
					rs = new WeimiNotice(NoticeType.sendback, sendBackMessage, tag);
					NotifyCenter.clientNotifyChannel.add(rs);
				}
			}
		}
		// 记录服务器返回的nextKey到本地
		String nextSyncKey = resp.getNextKey();
		if (DebugConfig.DEBUG)
			System.out.println("receive sync response: folder:" + folder
					+ " synckey:" + syncKey + " isFullSync:"
					+ resp.getIsFullSync() + " Nextsynckey:" + nextSyncKey);
		wChatStore.syncKeys.put(folder, nextSyncKey);
		// 如果服务器返回的nextKey为空，则本次的消息同步已经结束,根据noticeFolder和sendMeta队列的信息判断是否同步结束
		if (!syncKey.equals(wChatStore.TAG_SYNC_KEY)
				&& SyncKey.isEmpty(nextSyncKey) && syncStop(folder)) {
			// 直到最后一次都没有请求到消息，并且请求的synckey是最新的，就暂停请求
			if (DebugConfig.INFO)
			System.out.println(FileLogger.getSystemTime()
					+ " sync stop! no message no unread for " + folder);
			wChatStore.syncFolder.remove(folder);
		} else {
			// 继续该文件夹的消息同步
			try {
				syncContinue(folder);
			} catch (WChatException e) {
				if (DebugConfig.INFO)
					System.out.println(folder + " sync " + e.getMessage());
				rs = new WeimiNotice(NoticeType.exception, e, e.getMessage());
				NotifyCenter.clientNotifyChannel.add(rs);
				wChatStore.syncFolder.remove(folder);
			}
		}
	}

	/**
	 * 继续该文件夹的消息同步
	 * @param folder
	 * @throws WChatException
	 */
	private void syncContinue(String folder) throws WChatException {
		// Reads the key that handle has just stored, so this must run after that put.
		String syncKey = wChatStore.syncKeys.get(folder);
		WChatMessage.SyncReq.Builder syncreqBuilder = WChatMessage.SyncReq.newBuilder()
				.setFolderId(folder).setIsFullSync(false).setKey(syncKey);
		// The queue is taken out of the map and goes back, ahead of any queued meanwhile, only if
		// more than 20 are queued. With 25 queued, 20 are sent and 5 put back. With 20 or fewer,
		// all are sent and the queue is dropped.
		Queue<WChatMessage.Meta> sendQueue = wChatStore.sendMeta.remove(folder);
		// The ids of the records carried in this request travel with the entity inside
		// MessageEntity.
		List<String> msgid = new ArrayList<String>();
		if (null != sendQueue) {
			int sendQueueSize = sendQueue.size();
			// 每次同步最多携带20条待发送消息，剩余的放回队列
			if (sendQueueSize > 20) {
				for(int i=1; i <= 20; i++){
					WChatMessage.Meta m = sendQueue.poll();
					syncreqBuilder.addClientChanges(m);
					msgid.add(m.getId());
				}
				wChatStore.putBackMeta(folder, sendQueue);
			} else {
				for (WChatMessage.Meta m : sendQueue) {
					syncreqBuilder.addClientChanges(m);
					msgid.add(m.getId());
				}
			}
		}
		Command cmd = Command.Sync;
		String[] parts = folder.split("-");
		// Room folders use Command.Room; any other folder, including ids with fewer than three
		// parts, uses Command.Sync.
		if (parts.length > 2) {
			String stem = parts[1];
			if (FolderID.ROOM_TAG.equals(stem))
				cmd = Command.Room;
		}
		byte[] entity = WeimiUtil.generateRequestEntity("7", WeimiSort.wchat, syncreqBuilder.build().toByteString(),cmd);
		if (DebugConfig.DEBUG)
			System.out.println("generateSyncRequest");
		MessageEntity messageEntity = new MessageEntity(msgid, entity);
		if (DebugConfig.DEBUG)
			System.out.println("send sync request continue " + msgid.toString()
					+ " folder:" + folder + " synckey:" + syncKey
					+ " isFullSync:" + false);
		if (DebugConfig.DEBUG)
		System.out.println(FileLogger.getSystemTime()
				+ " send sync continue request ###############################");
		try {
			// put may block until messageQ has room; an interrupt becomes a WChatException, which
			// handle reports as an exception notice.
			wChatStore.messageQ.put(messageEntity);
		} catch (InterruptedException e) {
			throw new WChatException("send sync request interrupted", e,
					608);
		}
	}

	/**
	 * 直到最后一次都没有请求到消息，就暂停请求.当前文件夹没有未读消息并且队列中没有新消息，才需要停止同步
	 * @param folder
	 * @return
	 */
	private boolean syncStop(String folder) {
		boolean syncNoMessage = true;
		// remove both tests and clears the folder's notice mark, so one notice buys exactly one
		// more sync round.
		if (wChatStore.noticeFolder.remove(folder)) {
			syncNoMessage = false;
			if(DebugConfig.DEBUG){
				System.out.println("when the " + folder + " locked, it has notice! continue!");
			}
		} else {
			// The send queue is only inspected here; syncContinue is what drains it.
			Queue<WChatMessage.Meta> sendQueue = wChatStore.sendMeta.get(folder);
			if (null != sendQueue) {
				int sendQueueSize = sendQueue.size();
				if (0 < sendQueueSize) {
					syncNoMessage = false;
					if(DebugConfig.DEBUG){
						System.out.println("when the " + folder + " locked, the send queue is not empty!");
					}
				}
			}
		}
		return syncNoMessage;
	}
}
