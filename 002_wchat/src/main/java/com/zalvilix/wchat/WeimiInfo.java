/*
 * Holds public, non-final static host addresses for each environment, covering short HTTP
 * connections, long gateway connections, history lookup, analytics and push; any code may reassign
 * them at run time.
 */
package com.zalvilix.wchat;

/**
 * <pre>
 * Weimi 
 * File Desc:系统常量描述类
 * </pre>
 */
public class WeimiInfo {
	public static String serverIpShort = "http://api.chat-service.example";	//线上(运营)环境外网（短连接）
	public static String serverIpLong = "gw.chat-service.example";			//线上(运营)环境内网（长连接）
	public static String testServerIpShort = "http://test.api.chat-service.example";	//DCache测试环境外网（短连接）
	public static String testServerIpLong = "test.gw.chat-service.example";			//DCache测试环境内网（长连接）
	public static String devServerIpShort = "http://dev.api.partner-cloud.example";	//dev研发环境外网（短连接）
	public static String devtServerIpLong = "dev.gw.partner-cloud.example";			//dev研发环境内网（长连接）
	public static String historyServerIp = "http://hmbox.chat-service.example";	//线上（运营）环境查询历史消息地址
	public static String testHistoryServerIp = "http://test.hmbox.chat-service.example";			//测试环境查询历史消息地址
	public static String countlyServerURL = "http://analysis.partner-cloud.example";			//线上(运营)环境count地址
	public static String testCountlyServerURL = "http://test.analysis.partner-cloud.example";	//测试环境count地址

	public static String pushServerIp = "wpns.partner-cloud.example";//线上(运营)环境推送服务IP
	public static String testPushServerIp = "test2.wpns.partner-cloud.example";//测试环境推送服务IP
	
}
