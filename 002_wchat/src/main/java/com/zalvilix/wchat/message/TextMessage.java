/*
 * Plain text message: the common MYMessage fields plus the text body.
 */
package com.zalvilix.wchat.message;

/**
 * 文本消息类型
 */
public class TextMessage extends MYMessage {

	public String text;
}
