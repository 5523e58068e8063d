/*
 * Holds one file-send job: path, chunk size, start and end positions and file ID. All fields are
 * public, set by the constructor or directly.
 */
package com.zalvilix.wchat.util;

public class FileEntity {
	public FileEntity() {

	}

	public FileEntity(String filePath, int sendBufLength, int fileIndex,
			int limit, String fileId) {
		this.filePath = filePath;
		this.sendBufLength = sendBufLength;
		this.fileIndex = fileIndex;
		this.limit = limit;
		this.fileId = fileId;
	}

	public String filePath;// 多媒体文件路径
	public int sendBufLength;// 每次发送文件缓存大小
	public int fileIndex;// 发送文件开始位置
	public String fileId;// 文件ID
	public int limit;// 发送文件截止位置
}
