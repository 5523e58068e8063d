/*
 * Sends one-shot HTTP requests without blocking: shortConnect resolves the target URL, and
 * shortUrlConnect parses a query-style parameter string and optional file bytes into one map for
 * an ApiHttpClient builder. Responses reach the caller only through the HttpCallback; the boolean
 * result is true whenever dispatch returns without throwing.
 */
package com.zalvilix.wchat;

import com.zalvilix.wchat.util.ApacheHttpClient;
import com.zalvilix.wchat.util.ApiHttpClient;
import com.zalvilix.wchat.util.HttpCallback;
import com.zalvilix.wchat.util.ManagerCenter;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 短连接类
 */
public class ShortConnect {
	/**
	 * The default host includes the scheme; resetBaseUrl swaps in the ManagerCenter URL for later
	 * relative calls.
	 */
	private String baseUrl = WeimiInfo.serverIpShort;
	private ApiHttpClient httpClient = new ApacheHttpClient();
	protected ManagerCenter managerCenter = ManagerCenter.getInstance();
	
	public void resetBaseUrl(){
		baseUrl = managerCenter.getUrl();
	}
	
	/**
	 * WeimiServer的default模式发送http请求
	 * @param url
	 * @param header
	 * @param params
	 * @param requestType
	 * @param fileParam
	 * @param fileData
	 * @param callBack
	 * @param timeout
	 * @return
	 */
	public boolean shortConnect(String url, Map<String, String> header, String params, RequestType requestType,
			String fileParam, byte[] fileData, HttpCallback callBack, int timeout){
		// Absolute getHistoryMessage URLs use the byte-array response path; other absolute URLs go
		// as given, and relative ones are appended to baseUrl.
		if(url.contains("http://") && url.contains("getHistoryMessage"))
			return shortUrlConnect(url, header, params, requestType, fileParam, fileData, callBack, true, timeout);
		
		
		if (url.contains("http://"))
			return shortUrlConnect(url, header, params, requestType, fileParam, fileData, callBack, false, timeout);
			
		return shortUrlConnect(baseUrl + url, header, params, requestType, fileParam, fileData, callBack, false, timeout);	
	}
	
	private boolean shortUrlConnect(String url, Map<String, String> header, String params, RequestType requestType,
			String fileParam, byte[] fileData, HttpCallback callBack, boolean blnReturnByteArray, int timeout){
		Map<String, Object> paramMap = new HashMap<String, Object>();
		if (params != null && params.length() > 0) {
			String[] param = params.split("&");
			for (int i = 0; i < param.length; i++) {
				String[] pair = param[i].split("=");
				// A bare key such as "a" maps to an empty string; "a=b%20c" maps a to "b c", and
				// text after a second '=' is dropped.
				if (pair.length < 2 && pair.length > 0) {
					paramMap.put(pair[0], "");
				} else {
					paramMap.put(pair[0], URLDecoder.decode(pair[1]));
				}
			}
		}
		if (fileData != null && fileData.length > 0) {
			paramMap.put(fileParam, fileData);
		}
		ApiHttpClient.RequestBuilder builder;
		// Every type other than GET, MUTIPART included, is built as a POST.
		if(requestType == RequestType.GET){
			builder = httpClient.buildGet(url);
		}else{
			builder = httpClient.buildPost(url);
		}

		if(!blnReturnByteArray){
			builder.withHeader(header).withParam(paramMap).withTimeout(timeout).executeAsync(callBack);
		}else{
			builder.withHeader(header).withParam(paramMap).withTimeout(timeout).executeAsyncWithByteReturn(callBack);
		}
		return true;
	}

}
