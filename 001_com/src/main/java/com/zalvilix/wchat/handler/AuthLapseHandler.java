package com.zalvilix.wchat.handler;

import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protocol.Weimi;

/**
 * Codes 902 and 903: the session is no longer valid; the app has to log in again.
 */
class AuthLapseHandler extends BasicRespHandler {

	@Override
	public void handle(Weimi.WeimiPacket packet) {
		managerCenter.setAuthed(false);
		NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.authLapse, null, null));
	}
}
