package com.zalvilix.wchat.handler;

import com.zalvilix.wchat.protocol.Weimi;

/**
 * Handles one packet that ResponseProcessor routes to it.
 */
interface ResponseHandler {
	void handle(Weimi.WeimiPacket packet);
}
