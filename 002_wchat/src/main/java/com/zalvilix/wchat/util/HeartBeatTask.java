/*
 * Timer task that queues a heartbeat request on WChatStore's messageQ on each run. It first calls
 * startConnection(false) and skips the heartbeat when that returns false. The entity is built even
 * when the heartbeat is skipped.
 */
package com.zalvilix.wchat.util;

import com.zalvilix.wchat.protocol.WeimiSort;

import java.util.TimerTask;

class HeartBeatTask extends TimerTask {
	private WChatStore wChatStore = WChatStore.getWChatStore();
	private static ManagerCenter managerCenter = ManagerCenter.getInstance();

	@Override
	public void run() {

		// 心跳请求包，类型为心跳
		byte[] entity = WeimiUtil.generateRequestEntity("2",
				WeimiSort.heartbeat, null, null);
		MessageEntity messageEntity = new MessageEntity(entity);
		if (DebugConfig.DEBUG)
			System.out
					.println("############################### send heartbeat request ###############################");
		if (!managerCenter.startConnection(false)) {
			return;
		} else {
			try {

				wChatStore.messageQ.put(messageEntity);
			} catch (InterruptedException e) {
				if (DebugConfig.DEBUG)
					System.out.println("发送心跳请求被中断!");
			}
		}

	}
}
