/*
 * Delivery receipt for a sent message, holding its tag, the server message id and the server time
 * in milliseconds; SyncRespHandler fills it through the empty constructor and field assignments.
 */
package com.zalvilix.wchat.message;

import java.io.Serializable;

/**
 * 消息送达通知类型<br/>
 * withtag 发送成功的消息的Tag值<br/>
 * serverMsgId 服务器返回的消息Id<br/>
 * sendbacktime 数值为服务器返回时间（毫秒）
 */
public class SendBackMessage implements Serializable {

	private static final long serialVersionUID = -140446148438338334L;
	
	public String serverMsgId;
	
	public String withtag;
	
	/**
	 * Stays 0 when no server time has been assigned.
	 */
	public long sendbacktime = 0;

	public SendBackMessage() {

	}

	public SendBackMessage(String withtag, String serverMsgId, long sendbacktime) {
		this.withtag = withtag;
		this.serverMsgId = serverMsgId;
		this.sendbacktime = sendbacktime;
	}
}
