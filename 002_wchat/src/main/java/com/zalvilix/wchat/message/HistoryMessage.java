/*
 * Pairs a NoticeType with an untyped message object; the empty constructor leaves both null.
 */
package com.zalvilix.wchat.message;

/**
 * 历史记录消息通知
 */
public class HistoryMessage {
	
	public NoticeType type;
	
	public Object message;
	
	public HistoryMessage(){}
	
	public HistoryMessage(NoticeType type,Object message){
		this.type=type;
		this.message=message;
	}
}
