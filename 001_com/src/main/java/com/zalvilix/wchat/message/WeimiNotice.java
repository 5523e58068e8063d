package com.zalvilix.wchat.message;

/**
 * One notice for the client: its type, the object it carries and the tag of the request or
 * conversation it belongs to.
 */
public class WeimiNotice {

	private final NoticeType noticeType;
	private final Object object;
	private final String withtag;
	private final String fileId;

	public WeimiNotice(NoticeType noticeType, Object object, String withtag) {
		this(noticeType, object, withtag, null);
	}

	public WeimiNotice(NoticeType noticeType, Object object, String withtag, String fileId) {
		this.noticeType = noticeType;
		this.object = object;
		this.withtag = withtag;
		this.fileId = fileId;
	}

	public NoticeType getNoticeType() {
		return noticeType;
	}

	public Object getObject() {
		return object;
	}

	public String getWithtag() {
		return withtag;
	}

	public String getFileId() {
		return fileId;
	}
}
