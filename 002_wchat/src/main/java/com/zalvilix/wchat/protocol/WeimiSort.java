package com.zalvilix.wchat.protocol;

/**
 * These sorts are passed to WeimiUtil.generateRequestEntity with each request, so a changed value
 * changes what is sent.
 */
public class WeimiSort {

	public static final int heartbeat = 1; // 心跳
	public static final int close = 17; // 网关关闭连接
	public static final int wchat = 257; // weimi chat
	public static final int handshake = 273; // 客户端初次接入网关时的协商
	public static final int notice = 274; // notice from gateway
	public static final int weimi_gateway_notice = 276; // notice from gateway
	public static final int contact = 321; // 联系人请求
	public static final int plugin = 385;
	public static final int appproxy = 388;
	public static final int logout = 400;
	public static final int sipchannel = 769;
	public static final int conference = 772; // conference
}
