/*
 * Receives SIP text over UDP from the local machine and forwards each message as a sipchannel
 * request onto the store's send queue. The constructor binds the first free port of up to three,
 * starting at PORT, and publishes it in ManagerCenter.UDP_WchatPort. run() loops over receive(),
 * which discards datagrams not from a loopback address and logs each accepted one to NotifyCenter.
 * For each message run() builds a JSON payload with an invite flag, the peer id taken from the
 * From/To headers, a conference flag with confRoomKey for the conference host, the own uid and the
 * full text in Base64. close() ends the loop.
 */
package com.zalvilix.wchat.udp;

import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WeimiNotice;
import com.google.protobuf.ByteString;
import com.zalvilix.wchat.util.DebugConfig;
import com.zalvilix.wchat.util.ManagerCenter;
import com.zalvilix.wchat.util.MessageEntity;
import com.zalvilix.wchat.util.WeimiUtil;
import com.zalvilix.wchat.protocol.WeimiSort;

import java.io.IOException;
import java.net.SocketException;
import java.util.Base64;

import org.json.JSONObject;

public class SendSipUDPServer implements Runnable {

	/**
	 * Static, so the increments made on bind failures carry over to any later instance.
	 */
	private static int PORT = 9090;
	private byte buffer[] = new byte[65535];

	private java.net.DatagramSocket ds = null;

	private String receive;
	private static SendSipUDPServer instance;
	private final ManagerCenter managerCenter;
	//会议房间key
	public static String confRoomKey;

	
	
	public SendSipUDPServer(ManagerCenter managerCenter) {
		this.managerCenter = managerCenter;
		// 最多尝试三个端口
		for(int i=0;i<3;i++){
			try {
				ds = creatSocket(PORT);
				ManagerCenter.UDP_WchatPort = PORT;
				if (DebugConfig.DEBUG)
					System.out.println("创建端口wchat" + PORT);
				break;
			} catch (SocketException e) {
				// On failure the next port is tried, so with 9090 busy and 9091 free UDP_WchatPort
				// becomes 9091; after three failures ds stays null and run() returns at once.
				PORT = PORT + 1;
			}
		}
	}

	public String receive() throws IOException {

		java.net.DatagramPacket dp = new java.net.DatagramPacket(buffer,
				buffer.length);

		// Datagrams from any non-loopback address are read and dropped, so only local processes
		// feed this channel.
		do {
			// receive() shrinks the packet length to the last datagram's size, so it is reset each
			// time or a later, longer datagram would be cut short.
			dp.setLength(buffer.length);
			ds.receive(dp);
		} while (dp.getAddress() == null || !dp.getAddress().isLoopbackAddress());
		// The buffer holds the largest datagram. The bytes are decoded with the platform default
		// charset.
		String sipMsg = new String(dp.getData(), 0, dp.getLength());
		if (DebugConfig.DEBUG)
			System.out.println("WChatSDK接收信息 from sip 5050：" + sipMsg);
		WeimiNotice notice = new WeimiNotice(NoticeType.logging,"WChatSDK接收sip信息 from 5050：" + sipMsg, "");
		NotifyCenter.clientNotifyChannel.add(notice);
		return sipMsg;
	}

	private java.net.DatagramSocket creatSocket(int port) throws SocketException {
		return new java.net.DatagramSocket(port);
	}

	public final void close() {

		try {
			ds.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void run() {
		java.util.regex.Pattern p;
		java.util.regex.Matcher m;
		// The loop runs while the socket is bound and open, so it ends after close() or when no
		// port could be bound.
		while (ds != null && !ds.isClosed()) {
			try {
				receive = receive();
				// Blank messages are skipped without building a request.
				if (receive.trim().equals("")) {
					continue;
				}
				JSONObject sipData = new JSONObject();

				// Only an INVITE request line to a numeric user at the im.example host sets
				// isInvite to 1, and the method name matches in any case.
				p = java.util.regex.Pattern.compile("((?i)(INVITE)) sip:\\d+@im.example SIP/2.0");
				m = p.matcher(receive);
				if (m.find()) {
					if (DebugConfig.DEBUG)
						System.out.println("匹配成功");
					sipData.put("isInvite", 1);
				} else
					sipData.put("isInvite", 0);
				
					
				// Groups 1 and 2 are the From user and host, 3 and 4 the To user and host; the
				// lazy middle part lets the match span line breaks.
				p = java.util.regex.Pattern.compile("From:.*<sip:(.*)@(.*)>[\\w\\W]*?To:.*<sip:(.*)@(.*)>");
				m = p.matcher(receive);
				if (m.find()) {
					if (m.group(1).equals(managerCenter.getUid())) {
						if (m.group(4).equals("www.im.example")) {
							JSONObject to = new JSONObject();
							to.put("id", m.group(3)).put("key", SendSipUDPServer.confRoomKey);
							sipData.putOpt("to", to);
							sipData.put("isconference", 1);
						}else{
							sipData.put("to",m.group(3));// peer Id
							sipData.put("isconference", 0);
						}
					} else {
						if (m.group(2).equals("www.im.example")) {
							JSONObject to = new JSONObject();
							to.put("id", m.group(1)).put("key", SendSipUDPServer.confRoomKey);
							sipData.putOpt("to", to);
							sipData.put("isconference", 1);
						}else{
							sipData.put("to",m.group(1));// peer Id
							sipData.put("isconference", 0);
						}
					}
				} else {
					if (DebugConfig.DEBUG)
						System.out.println("匹配双方ID失败");
				}
				sipData.put("from", managerCenter.getUid());
				sipData.put("content", new String(Base64.getEncoder().encode(receive.getBytes())));
				byte[] entity = WeimiUtil.generateRequestEntity("12",WeimiSort.sipchannel,ByteString.copyFromUtf8(sipData.toString()),null);
				MessageEntity msgEntity = new MessageEntity(entity); // 创建消息
				managerCenter.getWChatStore().messageQ.put(msgEntity); // 放入发送队列
			} catch (Exception ex) {
				// After close() receive() throws, the error is logged here and the loop condition
				// then ends the thread.
				NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.logging, "SendSipUDPServer: " + ex, ""));
			}
		}
	}
}
