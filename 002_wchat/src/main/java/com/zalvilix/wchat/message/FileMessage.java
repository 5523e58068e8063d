/*
 * Holds file or image message data over MYMessage as public fields, including size, piece size,
 * identifiers and thumbnail bytes, with no behaviour.
 */
package com.zalvilix.wchat.message;

import com.zalvilix.wchat.protocol.MetaMessageType;

import java.util.List;

/**
 * 文件消息类型<br/>
 * 包括图片，文件等消息内容
 */
public class FileMessage extends MYMessage {
	
	public int fileLength;

	public int pieceSize;

	public String fileId;
	
	public String filename;
	
	public byte[] thumbData;
	
	public MetaMessageType type;
	
	public int limit;
	
	public List<Integer> hasReveive;
}
