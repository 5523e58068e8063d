/*
 * Kinds of WeimiNotice placed on NotifyCenter.clientNotifyChannel, each with a fixed int code from
 * 1 to 35 plus 99. SyncRespHandler emits connected, sendback and exception.
 */
package com.zalvilix.wchat.message;

/**
 * 消息通知类型枚举
 */
public enum NoticeType
{
	conversation(1),
    exception(2),
    sendback(3),
    textmessage(4),
    filemessage(5),
    audiomessage(6),
    sendfile(7),
    downloadfile(8),
    weibo(9),
    groupOperation(10),
    
    system(11),
    GMembers(12),
    contact(13),
    authLapse(14),
    mixedtextmessage(15),
    
    notice(16),
    reconnected(17),
    connecting(18),
    connected(19),
    recieving(20),
    logging(21),
    
    networkInterruption(22),
    sendfinished(23),
    downloadfileprogress(24),
    wmediastate(25),
    misscall(26),
    networkType(27),
    historymessage(28),
    conferenceResources(29),
    
    roominvalid(30),
    senderror(31),
    recvUnreadNum(32),
    recvShieldNum(33),
    customtext(34),
    emotion(35),
    
    /**
     * unknown is the fallback that valueOf returns for unmatched codes, so 99 should stay unused
     * by other constants.
     */
    unknown(99);
	
	private final int value;
	private NoticeType(int value)
	{
		this.value = value;
	}

	public int get()
	{
		return value;
	}
    /**
     * Scans every constant; codes with no match, such as 0 or 36 to 98, return unknown rather than
     * throwing.
     */
    static public NoticeType valueOf(int value) {
		for (NoticeType type : values()) {
			if (value == type.value)
				return type;
		}
		return unknown;
	}
}
