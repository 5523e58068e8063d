package com.zalvilix.wchat.handler;

import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protocol.Weimi;

import java.util.concurrent.ScheduledFuture;

/**
 * The reply to active(): stops its timeout. ResponseProcessor takes the token from it.
 */
class ActiveRespHandler extends BasicRespHandler {

	@Override
	public void handle(Weimi.WeimiPacket packet) {
		ScheduledFuture<?> t = wChatStore.tagTimeList.remove("1");
		if (t != null) {
			t.cancel(true);
		}
		NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.logging, "active code=" + packet.getCode(), ""));
	}
}
