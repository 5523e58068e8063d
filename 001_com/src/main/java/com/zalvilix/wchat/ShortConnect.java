/*
 * Sends short-lived HTTP requests through ApacheHttpClient, resolving relative paths against a
 * base URL and turning a query-style parameter string into a parameter map. Results arrive
 * asynchronously through the caller's HttpCallback.
 */
package com.zalvilix.wchat;

import com.zalvilix.wchat.util.ApacheHttpClient;
import com.zalvilix.wchat.util.ApiHttpClient;
import com.zalvilix.wchat.util.HttpCallback;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ShortConnect {

	/**
	 * Read from WeimiInfo.serverIpShort at construction; resetBaseUrl reads it again to pick up
	 * its current value.
	 */
	private  String baseUrl = WeimiInfo.serverIpShort;
	private  ApiHttpClient httpClient = new ApacheHttpClient();
	public void resetBaseUrl(){
		baseUrl = WeimiInfo.serverIpShort; 
	}
	
	/**
	 * URLs containing getHistoryMessage are used unchanged and answered as bytes; others starting
	 * with "http" are used as given; the rest are appended to baseUrl, so "/x" becomes
	 * serverIpShort + "/x".
	 */
	public boolean shortConnect(String url,Map<String,String> header,String params,RequestType requestType,String fileParam,byte[] fileData,HttpCallback callBack,int timeout){
		
		if(url.contains("getHistoryMessage")){
			return shortUrlConnect(url,header,params,requestType,fileParam,fileData,callBack,true,timeout);
			
		}else if(url.startsWith("http")){
			return shortUrlConnect(url,header,params,requestType,fileParam,fileData,callBack,false,timeout);
		}else{
			return shortUrlConnect(baseUrl+url,header,params,requestType,fileParam,fileData,callBack,false,timeout);
		}
		
	}

	private  boolean shortUrlConnect(String url,Map<String,String> header,String params,RequestType requestType,String fileParam,byte[] fileData,HttpCallback callBack,boolean isReturnByte,int timeout){
		
		Map<String, Object> paramMap = new HashMap<String, Object>();
		if(params != null && params.length() > 0){
			String[] param = params.split("&");
			for(int i = 0;i < param.length;i++){
			
				// "a=1&b" gives a→"1" and b→"". Text after a second "=" stays in the value, so
				// "a=x=y" gives a→"x=y".
				String[] pair = param[i].split("=", 2);
				if(pair.length < 2 && pair.length > 0){
					paramMap.put(pair[0], "");
				}else{
					// The one-argument URLDecoder.decode uses the platform default charset.
					paramMap.put(pair[0], URLDecoder.decode(pair[1]));
				}
			}
		}
		// File bytes go in under fileParam only when non-null and non-empty.
		if(fileData != null && fileData.length > 0){
			paramMap.put(fileParam, fileData);
		}
		ApiHttpClient.RequestBuilder builder = null;
		// Any request type other than GET is sent as POST.
		if(requestType == RequestType.GET){
			builder = httpClient.buildGet(url);
		}else{
			builder = httpClient.buildPost(url);
		}
		if(!isReturnByte)
			builder.withHeader(header).withParam(paramMap).withTimeout(timeout).executeAsync(callBack);
		else
			builder.withHeader(header).withParam(paramMap).withTimeout(timeout).executeAsyncWithByteReturn(callBack);
		
		// Returns true whatever happens, because success or failure reaches the caller only
		// through callBack.
		return true;
	}
	
}
