/*
 * Package-private base giving response handlers a store and manager, both null until assigned.
 */
package com.zalvilix.wchat.handler;

import com.zalvilix.wchat.util.ManagerCenter;
import com.zalvilix.wchat.util.WChatStore;

abstract class BasicRespHandler implements ResponseHandler {

	protected WChatStore wChatStore = null;
	protected ManagerCenter managerCenter = null;
}
