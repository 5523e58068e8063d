/*
 * System message: the common MYMessage fields plus one content string.
 */
package com.zalvilix.wchat.message;

/**
 * 系统消息
 */
public class SystemMessage extends MYMessage{
	
	public String  content;
}
