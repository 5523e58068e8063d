/*
 * Static control of the periodic heartbeat: startTimer schedules HeartBeatTask only when no Timer
 * exists, and restartTimer cancels any existing one first. stopTimer cancels and clears it. Delay
 * and period are in seconds and multiplied by 1000.
 */
package com.zalvilix.wchat.util;

import java.util.Timer;

public class HeartBeat {
	private static Timer timer;
	private static long period = 240;// 默认240（秒）
	private static long startTime = 240;

	public static void startTimer(long startTimeNew, long periodNew) {
		// 心跳任务初始值
		if (HeartBeat.timer == null) {
            timer = new Timer();
			startTime = startTimeNew;
			period = periodNew;
			timer.schedule(new HeartBeatTask(), startTime * 1000,
					period * 1000);
		}

	}

	public static void restartTimer(long startTimeNew, long periodNew) {
		// 心跳任务初始值
		if (HeartBeat.timer == null) {
            timer = new Timer();
		} else {
			HeartBeat.timer.cancel();
			HeartBeat.timer = new Timer();
		}
		startTime = startTimeNew;
		period = periodNew;
		timer.schedule(new HeartBeatTask(), startTime * 1000,
				period * 1000);

	}

	public static void stopTimer() {
		if (timer != null) {
            timer.cancel();
			timer = null;
		}
	}
}
