/*
 * Handles the server's reply to a file upload and turns it into a sendfile notice on
 * NotifyCenter.clientNotifyChannel. A reply that lists slices reports their indices. A reply with
 * no slices counts as a finished transfer and cancels its timer in wChatStore.tagTimeList.
 */
package com.zalvilix.wchat.handler;

import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WeimiNotice;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zalvilix.wchat.protocol.WChatMessage;
import com.zalvilix.wchat.protocol.Weimi;
import com.zalvilix.wchat.util.DebugConfig;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

class SendFileRespHandler extends BasicRespHandler {

	@Override
	public void handle(Weimi.WeimiPacket packet) {
		WChatMessage.FileData result = null;
		try {
			if (!packet.hasContent()) {
				return;
			}
			result = WChatMessage.FileData.parseFrom(packet.getContent().toByteArray());
		} catch (InvalidProtocolBufferException e) {
			if (DebugConfig.DEBUG)
				System.out.println("send File reback Failed 处理异常!");
			return;
		}

		String id = result.getId();
		// Each substring drops everything up to the first dash, so the id "a-b-c-d" gives "b-c-d"
		// and then msgId "c-d"; an id with no dash stays whole because indexOf returns -1 and the
		// substring starts at 0.
		id = id.substring(id.indexOf("-", 0) + 1, id.length());
		String msgId = id.substring(id.indexOf("-", 0) + 1, id.length());

		List<Integer> index = new LinkedList<Integer>();

		if (!result.getSliceList().isEmpty()) {
			for (WChatMessage.DataSlice s : result.getSliceList()) {
				index.add(s.getIndex());
			}
		} else { // send file success
			/** 在tagTimeList中删除本次文件传输 **/
			id = result.getId();
			// The timer is keyed by the full reply id, not the trimmed one.
			if (wChatStore.tagTimeList.containsKey(id)) {
				ScheduledFuture<?> t = wChatStore.tagTimeList.get(id);
				t.cancel(true);
				wChatStore.tagTimeList.remove(id);
			}
		}
		WeimiNotice n = new WeimiNotice(NoticeType.sendfile, index, msgId, result.getId());
		NotifyCenter.clientNotifyChannel.add(n);
	}
}
