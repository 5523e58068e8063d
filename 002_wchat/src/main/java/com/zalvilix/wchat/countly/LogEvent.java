/*
 * Immutable record of one message's timing data, turned into a JSON string for the log table.
 * userId and appId come from ManagerCenter through field initializers, which run before the
 * constructor body. The other fields come from Builder, whose unset fields default to 0 or null.
 */
package com.zalvilix.wchat.countly;

import android.text.TextUtils;

import com.zalvilix.wchat.util.ManagerCenter;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEvent implements Serializable {//实现Serializable即可实现序列化
	private static final long serialVersionUID = 3782015218096555945L;
	/**
	 * Process-wide cache of the parsed app id; 0 means not found yet, so parsing is retried for
	 * each new event until it succeeds.
	 */
	private static int mAppId = 0;
	final String userId = ManagerCenter.getInstance().getUid();
	final int appId = getAppId();
	final int msgType;
	final int msgConvert;
	final String msgId;
	final long createDate;
	final long receiveDate;
	final int spanId;
	final long syncTime;

	LogEvent(int msgtype, int convtype, String msgid, long msgtime, long recvtime, int spanid, long syncTime) {//构造方法
		this.msgType= msgtype;
		this.msgConvert = convtype;
		this.msgId = msgid;
		this.createDate = msgtime;
		this.receiveDate = recvtime;
		this.spanId = spanid;
		this.syncTime = syncTime;
	}

	private int getAppId() {//获取ID
		if (mAppId == 0) {
			try {
				String temp[];
				if (!TextUtils.isEmpty(ManagerCenter.getInstance().clientId)) {
					temp = ManagerCenter.getInstance().clientId.split("-");
					if (temp.length > 1) {
						// Takes the second dash-separated part of clientId: "abc-42-x" gives 42; a
						// part that is not a number leaves the cache at 0.
						mAppId = Integer.parseInt(temp[1]);
					}
				}
			} catch (NumberFormatException e) {
			}
		}
		return mAppId;
	}

	@Override
	public String toString() {//转换为JSON字符串
		// A null userId or msgId leaves that key out, since JSONObject.put with a null value
		// removes the name.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", userId);
			jsonObject.put("appId", appId);
			jsonObject.put("msgType", msgType);
			jsonObject.put("msgConvert", msgConvert);
			jsonObject.put("msgId", msgId);
			jsonObject.put("createDate", createDate);
			jsonObject.put("receiveDate", receiveDate);
			jsonObject.put("spanId", spanId);
			jsonObject.put("syncTime", syncTime);
			return jsonObject.toString();
		} catch (JSONException e) {
		}
		// Reached only when a put throws; recordLog stores this empty string as is.
		return "";
	}

	/**
	 * Collects fields through chained setters; each build call makes a new event from the current
	 * values.
	 */
	public static class Builder {
		private int msgtype;
		private int convtype;
		private String msgid;
		private long msgtime;
		private long recvtime;
		private int spanid;
		private long syncTime;
		
		

		public Builder setMsgtype(int msgtype) {
			this.msgtype = msgtype;
			return this;
		}

		public Builder setConvtype(int convtype) {
			this.convtype = convtype;
			return this;
		}

		public Builder setMsgid(String msgid) {
			this.msgid = msgid;
			return this;
		}

		public Builder setMsgtime(long msgtime) {
			this.msgtime = msgtime;
			return this;
		}

		public Builder setRecvtime(long recvtime) {
			this.recvtime = recvtime;
			return this;
		}

		public Builder setSpanid(int spanid) {
			this.spanid = spanid;
			return this;
		}

		public Builder setSyncTime(long syncTime) {
			this.syncTime = syncTime;
			return this;
		}

		public LogEvent build() {
			return new LogEvent(msgtype, convtype, msgid, msgtime, recvtime,
					spanid, syncTime);
		}
	}
}
