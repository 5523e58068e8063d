/*
 * Parses the text of a SIP message into a request type, the From and To user/host pairs, the
 * Call-ID and the CSeq. The only way to build one is the static factory processorSipMessage, which
 * starts from a blank instance and fills in whatever it can find. The first line gives the type,
 * and each later "Name: value" line may set one field. Any field that is missing or unparsable
 * keeps its empty default, so callers always get non-null values.
 */
package com.zalvilix.wchat.udp;

import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SipMessage {

	/**
	 * Greedy groups split at the last '@' before '>', e.g. "Alice <sip:alice@host>;tag=1" gives
	 * ("alice", "host").
	 */
	private final static Pattern userPattern = Pattern.compile(".*<sip:(.+)@(.+)>.*");
	private final static Pattern typePattern = Pattern.compile("(\\w+) sip:.*");

	private SipType sipType;
	/**
	 * One shared ("", "") pair stands in for From and To until a header replaces it.
	 */
	private Pair<String, String> emptyPair = new Pair<String, String>("", "");
	private Pair<String, String> from;
	private Pair<String, String> to;
	private String callId;
	private String cseq;

	private SipMessage() {
		sipType = SipType.UNKNOWN;
		from = emptyPair;
		to = emptyPair;
		callId = "";
		cseq = "";
	}

	public static SipMessage processorSipMessage(String str) {
		if (TextUtils.isEmpty(str)) {
			return new SipMessage();
		}

		SipMessage sipMessage = new SipMessage();

		ByteArrayInputStream byteArrayInputStream = null;
		BufferedReader bufferedReader = null;
		try {
			byteArrayInputStream = new ByteArrayInputStream(str.getBytes());
			bufferedReader = new BufferedReader(new InputStreamReader(byteArrayInputStream));
			String line = bufferedReader.readLine();
			if (line != null) {
				Matcher matcher = typePattern.matcher(line);
				// find() on a status line such as "SIP/2.0 200 OK" fails because it has no "
				// sip:", so the type stays UNKNOWN.
				if (matcher.find()) {
					sipMessage.sipType = SipType.valueFromName(matcher.group(1));
				}
			}

			while ((line = bufferedReader.readLine()) != null) {
				// A value that itself contains ": " yields more than two parts, so that header
				// line is skipped.
				String[] temp = line.split(": ");
				if (temp == null || temp.length != 2) {
					continue;
				}
				if ("From".equalsIgnoreCase(temp[0]) && temp[1] != null) {
					Matcher matcher = userPattern.matcher(temp[1]);
					if (matcher.find()) {
						sipMessage.from = new Pair<String, String>(matcher.group(1), matcher.group(2));
					}
				}
				if ("To".equalsIgnoreCase(temp[0]) && temp[1] != null) {
					Matcher matcher = userPattern.matcher(temp[1]);
					if (matcher.find()) {
						sipMessage.to = new Pair<String, String>(matcher.group(1), matcher.group(2));
					}
				}
				if ("Call-ID".equalsIgnoreCase(temp[0])) {
					sipMessage.callId = temp[1];
				}
				if ("CSeq".equalsIgnoreCase(temp[0])) {
					sipMessage.cseq = temp[1];
				}
			}
		} catch (IOException e) {
		} finally {
			if (byteArrayInputStream != null) {
				try {
					byteArrayInputStream.close();
				} catch (IOException e) {
				}
			}
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
				}
			}
		}
		return sipMessage;
	}

	public SipType getSipType() {
		return sipType;
	}

	public Pair<String, String> getFrom() {
		return from;
	}

	public Pair<String, String> getTo() {
		return to;
	}

	public String getCallId() {
		return callId;
	}

	public String getCseq() {
		return cseq;
	}
}
