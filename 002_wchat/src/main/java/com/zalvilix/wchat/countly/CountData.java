/*
 * Serializable value holder with one public field per request parameter that ConnectionQueue
 * writes: app key, uid, device id, timestamp, SDK version, session flags and duration, events and
 * metrics.
 */
package com.zalvilix.wchat.countly;

import java.io.Serializable;

public class CountData implements Serializable    
{
	private static final long serialVersionUID = 3822996065287330289L;
	public String app_key ;
	public String uid ;
	public String device_id ;
	/**
	 * The only primitive field; it is 0 after the no-arg constructor, while every other field is
	 * left null.
	 */
	public long timestamp ;
	public String sdk_version ;
	public String begin_session ;
	public String session_duration ;
	public String end_session ;
	public String events ;
	public String metrics ;
	public CountData() {
		super();
	}
	
	public CountData(String app_key, String uid, String device_id, long timestamp, String sdk_version, String begin_session, String session_duration, String end_session, String events, String metrics) {
		super();
		this.app_key = app_key;
		this.uid = uid;
		this.device_id = device_id;
		this.timestamp = timestamp;
		this.sdk_version = sdk_version;
		this.begin_session = begin_session;
		this.session_duration = session_duration;
		this.end_session = end_session;
		this.events = events;
		this.metrics = metrics;
	}

}
