/*
 * Audio message: raw audio bytes plus MYMessage fields, and span fields for one numbered part.
 */
package com.zalvilix.wchat.message;

/**
 * 音频消息
 */
public class AudioMessage extends MYMessage {
	
	public byte[] audioData;//音频正文
	public String spanId;//多分消息Id
	public int spanSequenceNo;//多分序号
	public boolean isSpan = false;
}
