/*
 * Processes each sync response and decides whether to keep syncing a folder. handle parses the
 * packet into a SyncResp and turns server changes into notices through SyncDecoder. It then
 * matches acknowledgements of the client's own sent messages against their pending timers in
 * wChatStore.tagTimeList and stores the folder's next sync key. Last, it either drops the folder
 * from wChatStore.syncFolder via syncStop, or calls syncContinue to queue another request on
 * wChatStore.messageQ. Every result reaches the client only as a WeimiNotice on
 * NotifyCenter.clientNotifyChannel.
 */
package com.zalvilix.wchat.handler;

import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.SendBackMessage;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protobuf.InvalidProtocolBufferException;
import com.zalvilix.wchat.protocol.Command;
import com.zalvilix.wchat.protocol.FolderID;
import com.zalvilix.wchat.protocol.SyncKey;
import com.zalvilix.wchat.protocol.WChatMessage;
import com.zalvilix.wchat.protocol.Weimi;
import com.zalvilix.wchat.protocol.WeimiSort;
import com.zalvilix.wchat.util.DebugConfig;
import com.zalvilix.wchat.util.MessageEntity;
import com.zalvilix.wchat.util.WChatUtil;
import com.zalvilix.wchat.util.WeimiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ScheduledFuture;

class SyncRespHandler extends BasicRespHandler{
	
	/**
	 * 同步响应包
	 * 收到同步响应后，分析消息队列是否还有等待发送的消息等情况，保证消息能够被成功发送。
	 */
	@Override
	public void handle(Weimi.WeimiPacket packet) {
		WChatMessage.SyncResp syncResp = null;
		try {
			if (packet.hasContent()) {
				syncResp = WChatMessage.SyncResp.parseFrom(packet.getContent().toByteArray());
			} else {
				// With no content, the folder id is unknown, so the whole syncFolder collection is
				// emptied rather than one entry.
				wChatStore.syncFolder.clear();
				return;
			}
		} catch (InvalidProtocolBufferException e) {
			if (DebugConfig.DEBUG) System.out.println("SyncResp处理异常!");
			// A parse failure is handled like an empty packet: every folder is cleared and nothing
			// is notified.
			wChatStore.syncFolder.clear();
			return;
		}	
		final String folderId = syncResp.getFolderId();
		String syncKey = wChatStore.syncKeys.get(folderId);
		// The first response for a folder seeds the marker key, so the stop check below never
		// fires on that first round.
		if (syncKey == null) {
			syncKey = WChatUtil.TAG_SYNC_KEY;
			wChatStore.syncKeys.put(folderId, syncKey);
		}
		List<WChatMessage.Meta> serverList = syncResp.getServerChangesList();
		if(DebugConfig.DEBUG) System.out.println("从服务器获取的消息数："+serverList.size());
		// The connected notice is sent once per store, on the first parsed response.
		if (!wChatStore.firstConnected) {
			wChatStore.firstConnected = true;
			WeimiNotice notice = new WeimiNotice(NoticeType.connected, "", "");
			NotifyCenter.clientNotifyChannel.add(notice);
		}
		for(WChatMessage.Meta meta : serverList){
			// SyncDecoder may return null for a meta, and such a meta produces no notice.
			WeimiNotice weimiNotice = SyncDecoder.process(folderId, meta);
			if(weimiNotice != null)
			{
				NotifyCenter.clientNotifyChannel.add(weimiNotice);
			}
		}
		
		if(DebugConfig.DEBUG) System.out.println("从服务器获取的回执消息数："+syncResp.getClientChangesList().size());
		// Only acknowledgements with content whose id still has a timer are reported; the entry is
		// removed, so a repeated acknowledgement for the same id yields no second sendback notice.
		for(WChatMessage.Meta meta : syncResp.getClientChangesList()){
			if (meta.hasContent()) {
				String withtag = meta.getId();
				if (wChatStore.tagTimeList.containsKey(withtag)) {
					ScheduledFuture<?> timer = wChatStore.tagTimeList.get(withtag);  
			        // cancel(true) may interrupt the timeout task if it is already running.
			        boolean cancelled = timer.cancel(true);
			        if(DebugConfig.DEBUG) System.out.println("taskbool:"+cancelled+":"+timer.isCancelled());
			        wChatStore.tagTimeList.remove(withtag);	
					
					withtag = wChatStore.getAndRemoveMsgId(withtag);
					SendBackMessage sendBackMessage = new SendBackMessage();
					sendBackMessage.withtag = withtag;
					// The 1000L factor turns server seconds into long milliseconds, e.g.
					// 1700000000 becomes 1700000000000, matching SendBackMessage's unit.
					sendBackMessage.sendbacktime = meta.getTime() * 1000L;
					sendBackMessage.serverMsgId = meta.getContent().toStringUtf8();
					WeimiNotice weimiNotice = new WeimiNotice(NoticeType.sendback, sendBackMessage, withtag);
					NotifyCenter.clientNotifyChannel.add(weimiNotice);
				}
			}
		}			
		
		final String nextSyncKey = syncResp.getNextKey();
		if (DebugConfig.DEBUG) {
			System.out.println("receive sync response:");
		}
		if (DebugConfig.DEBUG) {
			System.out.println("folder:"+folderId);
		}
		if (DebugConfig.DEBUG) {
			System.out.println("synckey:"+syncKey);
		}
		if (DebugConfig.DEBUG) {
			System.out.println("isFullSync:" + syncResp.getIsFullSync());
		}
		if (DebugConfig.DEBUG) {
			System.out.println("Nextsynckey:" + nextSyncKey);
		}
		// The next key must be stored before syncContinue, which reads the key back from syncKeys.
		wChatStore.syncKeys.put(folderId, nextSyncKey);
		
		if (!syncKey.equals(WChatUtil.TAG_SYNC_KEY) && SyncKey.isEmpty(nextSyncKey)) {// synckey为服务器返回的表示已拉取完毕，同时客户端无新消息可发送时，判定同步停止条件。
			if (syncStop(folderId)) {
				if (DebugConfig.DEBUG) System.out.println("sync stop! no message no unread for " + folderId);
				wChatStore.syncFolder.remove(folderId);
				return;
			}
		}
		// If queuing fails, the error becomes an exception notice and the folder leaves the sync
		// set.
		try {
			syncContinue(folderId);
		} catch (WChatException e) {
			WeimiNotice weimiNotice = new WeimiNotice(NoticeType.exception, e, e.getMessage());
			NotifyCenter.clientNotifyChannel.add(weimiNotice);	
			wChatStore.syncFolder.remove(folderId);
		}
	}
	
	
	/**
	 * Builds an incremental SyncReq from the stored key and attaches at most 20 queued outgoing
	 * metas. It picks Sync or Room, then blocks on messageQ.put until the request entity is
	 * queued.
	 */
	private void syncContinue(String folderId) throws WChatException {
		String syncKey = wChatStore.syncKeys.get(folderId);	
		WChatMessage.SyncReq.Builder syncreqBuilder = WChatMessage.SyncReq.newBuilder().setFolderId(folderId).setIsFullSync(false).setKey(syncKey);
		/* 取消息队列里的消息，一次最多发20条，超过20条时剩余的消息放回队列，下次再发。 */
		Queue<WChatMessage.Meta> sendQueue = wChatStore.sendMeta.remove(folderId);
		List<String> msgid = new ArrayList<String>();
		if(sendQueue != null){
			int sendQueueSize = sendQueue.size();
			if(sendQueueSize > 20){
				WChatMessage.Meta m;
				for(int i=1;i<=20;i++){
					m = sendQueue.poll();
					syncreqBuilder.addClientChanges(m);
					msgid.add(m.getId());
				}
				// With 25 queued, 20 go out and 5 are put back; if another queue was stored
				// meanwhile, its items are appended after the leftovers.
				Queue<WChatMessage.Meta> added = wChatStore.sendMeta.put(folderId, sendQueue);
				if (added != null) {
					sendQueue.addAll(added);
				}
			}
			else {
				// With 20 or fewer, all are sent and the queue is not put back, so sendMeta no
				// longer holds the folder.
				for(WChatMessage.Meta m : sendQueue){
					syncreqBuilder.addClientChanges(m);
					msgid.add(m.getId());
				}
			}
		}
		
		Command command = Command.Sync;
		// A folder id with at least three dash-separated parts whose second part equals
		// FolderID.ROOM_TAG is sent with Command.Room.
		String[] parts = folderId.split("-");
		if (parts.length > 2) {
			String tag = parts[1];
			if (FolderID.ROOM_TAG.equals(tag)) {
				command = Command.Room;
			}
		}
		byte[] entity = WeimiUtil.generateRequestEntity("7", WeimiSort.wchat, syncreqBuilder.build().toByteString(), command);
		// The ids sent in this request travel with the folder and the encoded bytes.
		MessageEntity messageEntity = new MessageEntity(folderId, msgid, entity);
		if(DebugConfig.DEBUG) System.out.println("send sync request continue");
		if (DebugConfig.DEBUG) {
			System.out.println("folder:"+folderId);
		}
		if (DebugConfig.DEBUG) {
			System.out.println("synckey:"+syncKey);
		}
		if (DebugConfig.DEBUG) {
			System.out.println("isFullSync:false");
		}
		if(DebugConfig.DEBUG) System.out.println("############################### send sync continue request ###############################");
		try {
			wChatStore.messageQ.put(messageEntity);
		} catch (InterruptedException e) {
			// An interrupt is wrapped as WChatException with code 608, which handle turns into a
			// notice.
			throw new WChatException("send sync request interrupted", e, 608);
		}
	}
	
	/**
	 * Returns false while the folder has a pending notice mark or queued outgoing messages; the
	 * notice mark is consumed by remove, so it delays stopping only once.
	 */
	private boolean syncStop(String folderId) {
		if (wChatStore.noticeFolder.remove(folderId)) {
			if (DebugConfig.DEBUG) {
				System.out.println("when the " + folderId + " locked, it has notice! continue!");
			}		
			return false;
		}
		
		Queue<WChatMessage.Meta> sendQueue = wChatStore.sendMeta.get(folderId);
		if (sendQueue != null && sendQueue.size() > 0) {
			if (DebugConfig.DEBUG) {
				System.out.println("when the " + folderId + " locked, the send queue is not empty!");
			}		
			return false;
		}
		return true;
	}
}
