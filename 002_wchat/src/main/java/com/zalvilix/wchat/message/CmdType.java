package com.zalvilix.wchat.message;

/**
 * 各种指令类型
 */
public class CmdType {
    /**
     * These are plain int constants, not an enum, so unknown codes have no fallback value.
     */
    public static final int none = 0; /// 无含义
    public static final int requesRoom = 1; /// 申请类型
    public static final int inviteUsers = 2; /// 邀请类型
    public static final int beingInvited = 3; /// 广播通知类型
    public static final int kick = 4; ///踢人类型
    public static final int mute = 5; ///禁言类型
    public static final int unmute = 6; ///清除禁言类型
    public static final int list = 7; ///会议列表类型
    public static final int notice = 8; ///会议通知类型
}
