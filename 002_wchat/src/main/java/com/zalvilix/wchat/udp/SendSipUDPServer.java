/*
 * Relays SIP text received on a local UDP socket to the chat server. The singleton binds a
 * localhost port and publishes it in ManagerCenter.UDP_WchatPort. run() then loops over receive(),
 * which logs each datagram to NotifyCenter. Each datagram is wrapped in JSON carrying an invite
 * flag, the peer or conference target, the local uid and the Base64 SIP text. The result becomes a
 * sipchannel request entity queued on WChatStore's messageQ; confRoomKey is read for each relayed
 * message and copied into conference targets.
 */
package com.zalvilix.wchat.udp;

import android.util.Base64;

import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protobuf.ByteString;
import com.zalvilix.wchat.protocol.WeimiSort;
import com.zalvilix.wchat.util.DebugConfig;
import com.zalvilix.wchat.util.ManagerCenter;
import com.zalvilix.wchat.util.MessageEntity;
import com.zalvilix.wchat.util.WChatStore;
import com.zalvilix.wchat.util.WeimiUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SendSipUDPServer implements Runnable {
	private static int PORT = 9090;
	/**
	 * A datagram longer than 1024 bytes is cut to the buffer size by DatagramSocket.receive.
	 */
	private byte[] buffer = new byte[1024];
	private DatagramSocket ds = null;
	private static SendSipUDPServer instance = null;
	private String receive;
	private ManagerCenter managerCenter = ManagerCenter.getInstance();
	public static String confRoomKey;// 会议房间口令

	/**
	 * The first call constructs the instance and therefore binds the socket; later calls return
	 * the same object.
	 */
	public static SendSipUDPServer instance() {
		if (null == instance) {
			instance = new SendSipUDPServer();
		}
		return instance;
	}

	private SendSipUDPServer() {
		// Tries PORT, PORT+1 and PORT+2, e.g. if 9090 is busy and 9091 free it binds 9091 and sets
		// UDP_WchatPort to 9091. After three failures ds stays null and run() exits immediately.
		for (int i = 0; i < 3; ++i)
			try {
				this.ds = creatSocket(PORT);
				ManagerCenter.UDP_WchatPort = PORT;
				if (DebugConfig.DEBUG)
					System.out.println("创建端口wchat" + PORT);
				break;
			} catch (SocketException e) {
				// 端口被占用时尝试下一个端口
				PORT++;
			}

	}

	public String receive() throws IOException {
		// 接受sip请求信息
		DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
		ds.receive(dp);
		// Only the received length is decoded, using the platform default charset.
		String sipMsg = new String(dp.getData(), 0, dp.getLength());
		if (DebugConfig.DEBUG)
			System.out.println("WChatSDK接收信息 from sip 5050：" + sipMsg);
		WeimiNotice notice = new WeimiNotice(NoticeType.logging,
				"WChatSDK接收sip信息 from 5050：" + sipMsg, "");
		NotifyCenter.clientNotifyChannel.add(notice);
		return sipMsg;
	}

	private DatagramSocket creatSocket(int port) throws SocketException {
		return new DatagramSocket(new InetSocketAddress("localhost", port));
	}

	public final void close() {
		try {
			this.ds.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		
		// The loop runs while the socket is bound and open, so it ends after close() or when no
		// port could be bound. Any other exception, including one from the queue put, is
		// swallowed and only that packet is lost.
		while (ds != null && !ds.isClosed()) {
			try {
				receive = receive();
				// Blank datagrams are skipped and never queued.
				if (receive.trim().equals("")) {
					continue;
				}
				JSONObject jsonObject = new JSONObject();

				Pattern pattern = Pattern
						.compile("((?i)(INVITE)) sip:\\d+@im.example SIP/2.0");
				Matcher matcher = pattern.matcher(receive);
				if (matcher.find()) {
					if (DebugConfig.DEBUG)
						System.out.println("匹配成功");
					jsonObject.put("isInvite", 1);
				} else {
					jsonObject.put("isInvite", 0);
				}

				Pattern pattern1 = Pattern
						.compile("From:.*<sip:(.*)@(.*)>[\\w\\W]*?To:.*<sip:(.*)@(.*)>");// 取得双方ID
				Matcher matcher1 = pattern1.matcher(receive);
				// Groups 1 and 2 are the From user and host, groups 3 and 4 the To user and host.
				if (matcher1.find()) {
					if (matcher1.group(1).equals(managerCenter.getUid())) {
						if (matcher1.group(4).equals("www.im.example")) {
							jsonObject.putOpt("to", new JSONObject().put("id",
									matcher1.group(3)).put("key", confRoomKey));
							jsonObject.put("isconference", 1);
						} else {
							jsonObject.put("to", matcher1.group(3));// 发给对方的id
							jsonObject.put("isconference", 0);
						}
					} else {
						if (matcher1.group(2).equals("www.im.example")) {
							jsonObject.putOpt("to", new JSONObject().put("id",
									matcher1.group(1)).put("key", confRoomKey));
							jsonObject.put("isconference", 1);
						} else {
							jsonObject.put("to", matcher1.group(1));
							jsonObject.put("isconference", 0);
						}
					}
				} else {
					// Without a match the JSON has no 'to' or 'isconference' keys, but it is still
					// queued.
					if (DebugConfig.DEBUG)
						System.out.println("匹配双方ID失败");
				}

				jsonObject.put("from", managerCenter.getUid());

				// The whole SIP text is Base64-encoded; the DEFAULT flag inserts line breaks into
				// the output.
				jsonObject.put("content",
						new String(Base64.encode(receive.getBytes(), Base64.DEFAULT)));

				// SyncSipUDPClient.send performs the opposite step, decoding Base64 SIP text and
				// sending it to the local media port.
				byte[] entity = WeimiUtil.generateRequestEntity("12",
						WeimiSort.sipchannel,
						ByteString.copyFromUtf8(jsonObject.toString()), null);
				MessageEntity messageEntity = new MessageEntity(entity);
				WChatStore.getWChatStore().messageQ.put(messageEntity);
			} catch (Exception e) {
			}

		}

	}
}
