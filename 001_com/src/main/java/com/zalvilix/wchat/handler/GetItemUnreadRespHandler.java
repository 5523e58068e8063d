package com.zalvilix.wchat.handler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protocol.FolderID;
import com.zalvilix.wchat.protocol.WChatMessage;
import com.zalvilix.wchat.protocol.Weimi;
import com.zalvilix.wchat.util.DebugConfig;
import com.zalvilix.wchat.util.WChatUtil;

/**
 * The unread reply after login, and the server's "new data" push: syncs every folder it lists.
 * A folder that is already syncing is marked in noticeFolder, so its sync runs one more round.
 * Groups the user shields are not synced here; the app syncs them with syncShieldMsg.
 */
class GetItemUnreadRespHandler extends BasicRespHandler {

	@Override
	public void handle(Weimi.WeimiPacket packet) {
		if (!packet.hasContent()) {
			return;
		}
		WChatMessage.FolderSyncResp resp;
		try {
			resp = WChatMessage.FolderSyncResp.parseFrom(packet.getContent().toByteArray());
		} catch (InvalidProtocolBufferException e) {
			if (DebugConfig.DEBUG)
				System.out.println("GetItemUnread 处理异常!");
			return;
		}
		if (!wChatStore.firstRecieving) {
			wChatStore.firstRecieving = true;
			NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.recieving, "", ""));
		}
		WChatUtil wChatUtil = new WChatUtil(managerCenter, wChatStore);
		int unread = 0;
		int shield = 0;
		for (String folderId : resp.getChildIdList()) {
			String[] parts = folderId.split("-");
			if (parts.length > 2 && FolderID.GROU_TAG.equals(parts[1]) && wChatStore.shieldGroupId.contains(parts[2])) {
				shield++;
				continue;
			}
			unread++;
			try {
				if (!wChatUtil.sync(folderId, null)) {
					wChatStore.noticeFolder.add(folderId);
				}
			} catch (WChatException e) {
				NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.exception, e, e.getMessage()));
			}
		}
		if (unread > 0) {
			NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.recvUnreadNum, unread, ""));
		}
		if (shield > 0) {
			NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.recvShieldNum, shield, ""));
		}
	}
}
