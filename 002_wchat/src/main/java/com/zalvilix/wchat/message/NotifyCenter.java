/*
 * One static queue with capacity Integer.MAX_VALUE carries WeimiNotice objects from handlers to
 * the client; closeNotifyCenter discards any notices still pending.
 */
package com.zalvilix.wchat.message;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 消息通知管理模块
 * 消息公共通知管理
 * 登录SDK，发送消息，其他状态通知
 */
public class NotifyCenter {	
	public static LinkedBlockingQueue<WeimiNotice> clientNotifyChannel = new LinkedBlockingQueue<WeimiNotice>();
	
	public static void closeNotifyCenter() {
		clientNotifyChannel.clear();
	}
}
