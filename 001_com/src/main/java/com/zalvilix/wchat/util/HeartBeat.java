/*
 * Keeps registered connections alive from one shared timer. add() registers a
 * ManagerCenter/WChatStore pair, and the first registration builds the heartbeat entity and starts
 * a timer firing every 10 seconds. Each tick wraps the entity once and passes it to every TaskInfo
 * under the HeartBeat lock. A TaskInfo acts only when its connection is down or 240 seconds have
 * passed since it last acted; it then calls startConnection(true) and queues the heartbeat if that
 * succeeds. remove() drops a pair but leaves the timer running.
 */
package com.zalvilix.wchat.util;

import com.zalvilix.wchat.protocol.WeimiSort;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class HeartBeat {
	public static final long defaultTime = 10;
	public static final long expireTime = 220;

	private Timer timer;
	LinkedList<TaskInfo> keepaliveList = new LinkedList<TaskInfo>();
	/**
	 * Static, so it is shared by every HeartBeat and rebuilt on each empty-to-one transition.
	 */
	static byte[] entity = null;

	static class TaskInfo {
		final WChatStore wChatStore;
		final ManagerCenter managerCenter;
		long lastCheckTime;

		public TaskInfo(ManagerCenter managerCenter, WChatStore wChatStore) {
			lastCheckTime = System.currentTimeMillis() / 1000;
			this.managerCenter = managerCenter;
			this.wChatStore = wChatStore;
		}

		void sendKeepalive(long now, MessageEntity msgEntity) {
			// Times are in seconds: with lastCheckTime 1000 and a live connection, now 1100
			// returns early while now 1240 goes on.
			if (now - lastCheckTime < 240 && managerCenter.isConnected()) {
				return;
			}
			lastCheckTime = now;
			if (managerCenter.startConnection(true)) {
				try {
					// An interrupted put drops this heartbeat silently.
					wChatStore.messageQ.put(msgEntity);
				} catch (InterruptedException e) {
				}
			}
		}

	}

	/**
	 * The keepalive entity is built and the timer restarted only when the list grows from empty to
	 * one entry, so one task runs at a time.
	 */
	public void add(ManagerCenter managerCenter, WChatStore wChatStore) {
		synchronized (this) {
			keepaliveList.add(new TaskInfo(managerCenter, wChatStore));
			// Once remove() empties the list, the next add() rebuilds the entity and restarts the
			// timer.
			if (keepaliveList.size() == 1) {
				entity = WeimiUtil.generateRequestEntity("2", WeimiSort.heartbeat,null,null);
				restartTimer(defaultTime, defaultTime);
			}
		}
	}

	public void remove(ManagerCenter managerCenter, WChatStore wChatStore){
		synchronized (this) {
			Iterator<TaskInfo> iterator = keepaliveList.iterator();
			while(iterator.hasNext()) {
				TaskInfo taskInfo = iterator.next();
				// Matching is by identity, and only the first matching entry is removed.
				if (taskInfo.managerCenter == managerCenter && taskInfo.wChatStore == wChatStore) {
					iterator.remove();
					break;
				}
			}
		}
	}

	/**
	 * 开启定时器
	 */
	public void startTimer(long startTime, long period) {
		if (null == timer) {
			timer = new Timer();
		}
		// Unlike restartTimer this keeps existing schedules, adding one more task to the same
		// timer; arguments are seconds, converted to milliseconds.
		timer.schedule(new HeartBeat.HeartBeatTask(), startTime * 1000, period * 1000);
	}

	/**
	 * 定时器重启
	 */
	public void restartTimer(long startTime, long period) {
		if (null == timer) {
			timer = new Timer();
		} else {
			// A cancelled Timer cannot schedule again, so a new one replaces it.
			timer.cancel();
			timer = new Timer();
		}
		timer.schedule(new HeartBeat.HeartBeatTask(), startTime * 1000, period * 1000);
	}

	/**
	 * 定时器停止
	 */
	public void stopTimer() {
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * 定时任务
	 *
	 */
	class HeartBeatTask extends TimerTask {
		public void run() {
			// One entity object serves every registered task in this tick.
			MessageEntity msgEntity = new MessageEntity(entity);
			long now = System.currentTimeMillis() / 1000;
			synchronized (HeartBeat.this) {
				for (TaskInfo taskInfo : keepaliveList) {
					taskInfo.sendKeepalive(now, msgEntity);
				}
			}
		}
	}
}
