/*
 * Keeps one WeimiInstance per string id in a shared concurrent map and builds each one on first
 * request. The constructor wires a new WChatStore into a new ManagerCenter and hands that manager
 * to the store's message queue before initUtils runs. init and stop forward to static
 * ManagerCenter methods, so they act beyond any single instance.
 */
package com.zalvilix.wchat;

import com.zalvilix.wchat.util.ManagerCenter;
import com.zalvilix.wchat.util.WChatStore;

import java.util.concurrent.ConcurrentHashMap;

public class WeimiInstance extends WChatApiImpl {
	private static volatile ConcurrentHashMap<String, WeimiInstance> weimiInstances = new ConcurrentHashMap<String, WeimiInstance>();


	public WeimiInstance(){
		super();
		this.wChatStore = new WChatStore();
		this.managerCenter = new ManagerCenter(this.wChatStore);
		this.wChatStore.messageQ.setManager(managerCenter);
		this.initUtils();
	}

	public WChatStore getWChatStore() {
		return wChatStore;
	}
	
	public ManagerCenter getManagerCenter() {
		return managerCenter;
	}
	
	/**
	 * The second get inside the lock stops two threads racing on one id from both creating
	 * instances; this class never removes an entry.
	 */
	public static WeimiInstance getInstance(String id) {
		WeimiInstance weimiInstance = weimiInstances.get(id);
	      if (null == weimiInstance) {
	          synchronized (weimiInstances) {
	              weimiInstance = weimiInstances.get(id);
	              if (null == weimiInstance) {
	            	  weimiInstance = new WeimiInstance();
	            	  weimiInstances.put(id, weimiInstance);
	              }
	          }
	      }
	      
	      return weimiInstance;
	}
	
	public static WeimiInstance getInstance()
	{
		// The no-argument form shares the instance stored under id "1".
		return getInstance("1");
	}

	public static void init(int recvThreadCount, int sendThreadCount)
	{
		ManagerCenter.init(recvThreadCount, sendThreadCount);
	}

	public static void stop()
	{
		ManagerCenter.stopAll();
	}
}
