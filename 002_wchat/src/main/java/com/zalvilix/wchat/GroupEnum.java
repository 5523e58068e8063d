package com.zalvilix.wchat;

public class GroupEnum {
	
	public static enum GroupMsgSetType
	{
		Remind,//提示
		NoPush,//接收但不提示
		Ignore;//忽略消息
	}
	
	/**
	 * none means nothing was set, as distinct from an explicit yes or no.
	 */
	public static enum SwitchType
	{
		none,//无设置
		yes,//开启该设置
		no;//关闭该设置
		
		
	}
	
	public static enum MemberAuditType
	{
		none,//无设置
		user,
		email;
	}
	
	public static enum AddGroupApply
	{
		yes,
		no,
		not_allowed;
	}
	
}
