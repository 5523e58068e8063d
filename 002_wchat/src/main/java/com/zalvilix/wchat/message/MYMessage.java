package com.zalvilix.wchat.message;

/**
 * 基本消息类<br/>
 * ---|-TextMessage ：文本消息<br/>
 * ---|-FileMessage ：文件消息<br/>
 * ---|-AudioMessage ：音频消息<br/>
 * ---|-SystemMessage ：系统消息
 */
public class MYMessage {
	
	public  long time;

	public  String fromuid;

	public String touid;
	
	public String msgId;
	
	public byte[] padding;
	
	/**
	 * There is no default value, so convType stays null until it is assigned.
	 */
	public ConvType convType;
}
