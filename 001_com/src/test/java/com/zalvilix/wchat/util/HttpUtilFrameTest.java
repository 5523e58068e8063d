package com.zalvilix.wchat.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.protobuf.ByteString;
import com.zalvilix.wchat.WeimiInfo;
import com.zalvilix.wchat.protocol.Weimi;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HttpUtilFrameTest {

	@Test
	void aFrameSentByHttpUtilIsReadBackByItsDecoder() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			WeimiInfo.serverPortLong = server.getLocalPort();
			WChatStore store = new WChatStore();
			ManagerCenter mc = new ManagerCenter(store);
			store.messageQ.setManager(mc);
			assertEquals(true, mc.start("127.0.0.1"));
			try (Socket peer = server.accept()) {
				ByteString content = ByteString.copyFromUtf8("{\"systemTime\":1}");
				store.messageQ.put(new MessageEntity(WeimiUtil.generateRequestEntity("3", 273, content, null)));

				DataInputStream in = new DataInputStream(peer.getInputStream());
				assertEquals(2, in.readByte());
				assertEquals(0, in.readByte());
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				assertEquals(content, Weimi.WeimiPacket.parseFrom(body).getContent());

				// echoed back in two pieces, split inside the header, then a second frame
				byte[] frame = new byte[6 + body.length];
				frame[0] = 2;
				frame[2] = (byte) (body.length >> 24);
				frame[3] = (byte) (body.length >> 16);
				frame[4] = (byte) (body.length >> 8);
				frame[5] = (byte) body.length;
				System.arraycopy(body, 0, frame, 6, body.length);
				OutputStream out = peer.getOutputStream();
				out.write(frame, 0, 3);
				out.flush();
				Thread.sleep(200);
				out.write(frame, 3, frame.length - 3);
				out.write(frame);
				out.flush();

				for (int i = 0; i < 2; i++) {
					Weimi.WeimiPacket packet = store.syncBlockingQ.poll(5, TimeUnit.SECONDS);
					assertNotNull(packet);
					assertEquals("3", packet.getCallbackId());
					assertEquals(content, packet.getContent());
				}
			}
		}
	}
}
