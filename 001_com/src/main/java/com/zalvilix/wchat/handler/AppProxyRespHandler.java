/*
 * Turns the reply to a proxied request into one client notice, tagged with the request's callback
 * id. A non-200 code becomes an exception notice carrying the server's text and code. A 200 reply
 * becomes a notice holding the body as UTF-8 text.
 */
package com.zalvilix.wchat.handler;

import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protocol.Weimi;
import com.zalvilix.wchat.protocol.WeimiSort;

import java.util.concurrent.ScheduledFuture;

/**
 * The reply to uploadContact (sort 321) or to commonInterface over the long connection (sort 388),
 * tagged with the caller's withtag.
 */
class AppProxyRespHandler extends BasicRespHandler {

	@Override
	public void handle(Weimi.WeimiPacket packet) {
		String withtag = packet.getCallbackId();
		// The timer for this tag is removed and cancelled first, so a reply that does arrive stops
		// its timeout whatever its code.
		ScheduledFuture<?> t = wChatStore.tagTimeList.remove(withtag);
		if (t != null) {
			t.cancel(true);
		}
		WeimiNotice notice;
		if (packet.getCode() != 200) {
			WChatException e = new WChatException(packet.getText(), packet.getCode());
			notice = new WeimiNotice(NoticeType.exception, e, withtag);
		} else {
			// Only the contact sort gives a contact notice; any other 200 reply, such as sort 388,
			// is reported as weibo.
			NoticeType type = packet.getSort() == WeimiSort.contact ? NoticeType.contact : NoticeType.weibo;
			notice = new WeimiNotice(type, packet.getContent().toStringUtf8(), withtag);
		}
		NotifyCenter.clientNotifyChannel.add(notice);
	}
}
