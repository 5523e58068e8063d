/*
 * Delivers SIP messages received over the sipchannel to a local media process by UDP. A singleton
 * holds the localhost address and a socket on an ephemeral port; send(String) Base64-decodes the
 * message, logs it to stdout and NotifyCenter, and sends the bytes to ManagerCenter.UDP_MediaPort.
 */
package com.zalvilix.wchat.udp;

import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.util.ManagerCenter;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Base64;

public class SyncSipUDPClient {
	private static SyncSipUDPClient instance;

	private java.net.DatagramSocket dSocket = null;
	private InetAddress local = null;
	public int missTimeout = 30;
	public long systemTime;

	/**
	 * Created on the first call and reused afterward.
	 */
	public static SyncSipUDPClient instance() {
		if (instance == null)
			instance = new SyncSipUDPClient();
		return instance;
	}

	/**
	 * Lookup or socket failures are only printed, leaving local or dSocket null.
	 */
	private SyncSipUDPClient() {
		try {
			local = InetAddress.getByName("localhost");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		try {
			dSocket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	private final int send(InetAddress host, int port, byte[] bytes)throws java.io.IOException {
		java.net.DatagramPacket dp = new java.net.DatagramPacket(bytes,
				bytes.length, host, port);
		dSocket.send(dp);
		return 1;
	}

	public final void close() {
		try {
			dSocket.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void send(String msg) {
		// Malformed Base64 makes decode throw IllegalArgumentException, which the IOException
		// handler below does not catch.
		if(msg.trim().equals("")){
			return;
		}
		System.out.println("=======START=======");
		System.out.println("receiving the sipchannel message : "+new String(Base64.getDecoder().decode(msg)));
		System.out.println("========END=======");
		WeimiNotice notice = new WeimiNotice(NoticeType.logging, "receiving the sipchannel message : "+new String(Base64.getDecoder().decode(msg)), "");
		NotifyCenter.clientNotifyChannel.add(notice);
		try {
			send(local, ManagerCenter.UDP_MediaPort, Base64.getDecoder().decode(msg));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
