package com.zalvilix.wchat.handler;

import com.zalvilix.wchat.protocol.Weimi;
import com.zalvilix.wchat.util.ManagerCenter;
import com.zalvilix.wchat.util.WChatUtil;

/**
 * Code 901: the server wants the session authenticated again. The re-handshake waits for its
 * reply, which this receiving thread delivers, so it runs on the timer pool.
 */
class MAuthRespHandler extends BasicRespHandler {

	@Override
	public void handle(Weimi.WeimiPacket packet) {
		ManagerCenter.scheduledTimer.execute(new Runnable() {
			@Override
			public void run() {
				if (managerCenter.reAuthWChat() == 200) {
					wChatStore.resetConnectionState();
					new WChatUtil(managerCenter, wChatStore).getUnreadItem();
				}
			}
		});
	}
}
