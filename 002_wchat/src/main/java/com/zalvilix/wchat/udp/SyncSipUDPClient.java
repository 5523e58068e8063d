/*
 * Delivers Base64-encoded SIP text to a local media process over UDP. The singleton resolves
 * localhost once and binds a DatagramSocket to any free port. send(String) decodes the message and
 * logs it to stdout and NotifyCenter. It then sends the decoded bytes to localhost at
 * ManagerCenter.UDP_MediaPort.
 */
package com.zalvilix.wchat.udp;

import android.util.Base64;

import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.util.ManagerCenter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SyncSipUDPClient {

	private DatagramSocket dSocket = null;
	private static SyncSipUDPClient instance = null;
	private InetAddress local = null;
	public long systemTime;
	public int missTimeout = 30;

	public static SyncSipUDPClient instance() {
		if (null == instance) {
			instance = new SyncSipUDPClient();
		}
		return instance;
	}

	/**
	 * Each step has its own try, so a failed lookup does not stop socket creation; failures are
	 * only printed.
	 */
	private SyncSipUDPClient() {
		try {
			this.local = InetAddress.getByName("localhost");
		} catch (UnknownHostException e2) {
			e2.printStackTrace();
		}
		try {
			this.dSocket = new DatagramSocket();
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
	}

	private final int send(InetAddress host, int port, byte[] bytes)
			throws IOException {
        DatagramPacket dp = new DatagramPacket(bytes, bytes.length, host, port);
		dSocket.send(dp);
		// Returns 1 on every path that does not throw; failures surface only as IOException.
		return 1;
	}

	public final void close() {
		try {
			this.dSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void send(String msg) {
		// Blank input returns before any logging or sending.
		if (msg.trim().equals("")) {
			return;
		}
		System.out.println("=======START=======");
		System.out.println("receiving the sipchannel message : "
				+ new String(Base64.decode(msg, Base64.DEFAULT)));
		System.out.println("========END=======");

		WeimiNotice notice = new WeimiNotice(NoticeType.logging,
				"receiving the sipchannel message : "
						+ new String(Base64.decode(msg, Base64.DEFAULT)), "");
		NotifyCenter.clientNotifyChannel.add(notice);
		try {
			// The port is read on each call, so a changed UDP_MediaPort applies to the next
			// message; an IOException is printed and that message is dropped.
			send(local, ManagerCenter.UDP_MediaPort,
					Base64.decode(msg, Base64.DEFAULT));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
