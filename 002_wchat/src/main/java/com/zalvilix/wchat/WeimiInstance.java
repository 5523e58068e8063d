/*
 * Lazily creates the single entry object with double-checked locking, filling the inherited static
 * managerCenter and wChatStore before construction.
 */
package com.zalvilix.wchat;

import com.zalvilix.wchat.util.ManagerCenter;
import com.zalvilix.wchat.util.WChatStore;

/**
 * 微米入口类
 */
public class WeimiInstance extends WChatApiImpl {
	/**
	 * Marked volatile so other threads see a fully built instance after the unlocked null check.
	 */
	private static volatile WeimiInstance weimiInstance = null;

	private WeimiInstance() {

	}

	public static WeimiInstance getInstance() {
		if (weimiInstance == null) {
			synchronized (WeimiInstance.class) {
				if (weimiInstance == null) {
					managerCenter = ManagerCenter.getInstance();
					wChatStore = WChatStore.getWChatStore();
					weimiInstance = new WeimiInstance();
				}
			}
		}
		return weimiInstance;
	}

}
