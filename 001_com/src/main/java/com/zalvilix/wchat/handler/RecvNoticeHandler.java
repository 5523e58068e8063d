package com.zalvilix.wchat.handler;

import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protocol.Weimi;

/**
 * A notice message (sort 274) sent to this user: its JSON {"from","to","type","content"}.
 */
class RecvNoticeHandler extends BasicRespHandler {

	@Override
	public void handle(Weimi.WeimiPacket packet) {
		NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.notice, packet.getContent().toStringUtf8(), ""));
	}
}
