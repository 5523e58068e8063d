/*
 * Conversation types with int codes; valueOf(int) scans all constants and returns unknown for any
 * unlisted code, such as 5.
 */
package com.zalvilix.wchat.message;

/**
 * 消息会话类型
 */
public enum ConvType {
	single(1),
	group(2),
	sub(3),
	room(4),
	unknown(99);
	
	private final int value;
	private ConvType(int value) { this.value = value; }
	public int get()
	{
        return value;
	}
	public static ConvType valueOf(int value) {
    	for (ConvType type : values()) {
            if (value == type.value)
                return type;
        }
        return unknown;
    }
}
