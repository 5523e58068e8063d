/*
 * Passes the reply code of each group member operation to the client, tagged with the request's
 * callback id; the code is not checked here.
 */
package com.zalvilix.wchat.handler;

import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protocol.Weimi;

/**
 * The result of a group member operation.
 */
class ItemOperationsRespHandler extends BasicRespHandler {

	@Override
	public void handle(Weimi.WeimiPacket packet) {
		NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.groupOperation, packet.getCode(), packet.getCallbackId()));
	}
}
