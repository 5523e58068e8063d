/*
 * Exercises the long connection's framing over a local ServerSocket. A ManagerCenter connects to
 * the socket, messages put on the store's messageQ go out as frames, and frames written by the
 * peer are decoded onto syncBlockingQ. Each frame is the byte 2, a zero byte, a four-byte
 * big-endian length and a serialized WeimiPacket. Other tests check that a BufferSocketChannel
 * hands back queued contexts in order, and that a closed channel given to the receivers does not
 * stop a live connection. A last test checks that a send on a socket the peer closed yields a 610
 * exception notice and no sendfinished notice.
 */
package com.zalvilix.wchat.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.protobuf.ByteString;
import com.zalvilix.wchat.WeimiInfo;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protocol.Weimi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import test.StubFixture;

class HttpUtilFrameTest {

	@Test
	void aFrameSentByHttpUtilIsReadBackByItsDecoder() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// Port 0 picks a free port, which is then set as the long-connection port so that
			// mc.start connects to this socket.
			WeimiInfo.serverPortLong = server.getLocalPort();
			WChatStore store = new WChatStore();
			ManagerCenter mc = new ManagerCenter(store);
			// setManager links the queue to mc, so a message put on messageQ is written to the
			// connection.
			store.messageQ.setManager(mc);
			assertEquals(true, mc.start("127.0.0.1"));
			try (Socket peer = server.accept()) {
				ByteString content = ByteString.copyFromUtf8("{\"systemTime\":1}");
				store.messageQ.put(new MessageEntity(WeimiUtil.generateRequestEntity("3", 273, content, null)));

				DataInputStream in = new DataInputStream(peer.getInputStream());
				// Expected header: byte 2, byte 0, then the body length as an int, which
				// DataInputStream reads big-endian.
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
				// The first write stops after 3 bytes, inside the length field, and the pause lets
				// the receiver read that part alone, so the decoder must keep it and join it to
				// the rest. The whole second frame follows right behind the first.
				out.write(frame, 0, 3);
				out.flush();
				Thread.sleep(200);
				out.write(frame, 3, frame.length - 3);
				out.write(frame);
				out.flush();

				for (int i = 0; i < 2; i++) {
					// Both frames must be decoded, each within 5 seconds, into packets with
					// callback id 3 and the original content.
					Weimi.WeimiPacket packet = store.syncBlockingQ.poll(5, TimeUnit.SECONDS);
					assertNotNull(packet);
					assertEquals("3", packet.getCallbackId());
					assertEquals(content, packet.getContent());
				}
			}
		}
	}

	@Test
	void messagesWaitingForABusyChannelKeepTheirOrder() {
		HttpUtil.BufferSocketChannel chan = new HttpUtil.BufferSocketChannel("q", null);
		HttpUtil.MessageContext first = new HttpUtil.MessageContext(null, null);
		HttpUtil.MessageContext second = new HttpUtil.MessageContext(null, null);
		// Two contexts put on the channel must come back from get in the order they were put.
		chan.put(first);
		chan.put(second);
		assertSame(first, chan.get());
		assertSame(second, chan.get());
	}

	@Test
	void aClosedChannelHandedToTheReceiverStopsNoOtherConnection() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			WeimiInfo.serverPortLong = server.getLocalPort();
			WChatStore store = new WChatStore();
			ManagerCenter mc = new ManagerCenter(store);
			SocketChannel closed = SocketChannel.open();
			closed.close();
			// A closed channel is given to every receiver before the real connection starts, and
			// the frame written afterwards must still be decoded.
			for (HttpUtil.ClientReceive receiver : HttpUtil.receivers) {
				receiver.addChannel(mc, store, closed);
			}
			assertEquals(true, mc.start("127.0.0.1"));
			try (Socket peer = server.accept()) {
				byte[] body = WeimiUtil.generateRequestEntity("3", 273, ByteString.copyFromUtf8("{}"), null);
				DataOutputStream out = new DataOutputStream(peer.getOutputStream());
				out.writeByte(2);
				out.writeByte(0);
				out.writeInt(body.length);
				out.write(body);
				assertNotNull(store.syncBlockingQ.poll(5, TimeUnit.SECONDS));
			}
		}
	}

	@Test
	void aWriteOnAClosedSocketPostsNoFinishedNotice() throws Exception {
		StubFixture.server(); // gathers the notices
		try (ServerSocket server = new ServerSocket(0)) {
			WeimiInfo.serverPortLong = server.getLocalPort();
			WChatStore store = new WChatStore();
			ManagerCenter mc = new ManagerCenter(store);
			store.messageQ.setManager(mc);
			assertEquals(true, mc.start("127.0.0.1"));
			// The peer closes at once; the loop waits up to 250 × 20 ms, 5 seconds, for mc to
			// report itself disconnected.
			server.accept().close();
			for (int i = 0; i < 250 && mc.isConnected(); i++) {
				Thread.sleep(20); // until the receiver has seen the close and closed the channel
			}
			// Clears notices so the 610 exception awaited below comes from this send.
			StubFixture.clearNotices();
			byte[] body = WeimiUtil.generateRequestEntity("3", 273, ByteString.copyFromUtf8("{}"), null);
			store.messageQ.put(new MessageEntity(List.of("hfw1"), body));
			assertNotNull(StubFixture.awaitNotice(n -> n.getNoticeType() == NoticeType.exception
					&& ((WChatException) n.getObject()).getStatusCode() == 610));
			HttpUtil.sendThreadPool.submit(() -> { }).get(); // the one send thread is done with it
			// The marker is posted only after the send has finished, so a sendfinished notice
			// tagged hfw1, had one been posted, would come before the marker and be returned
			// instead.
			WeimiNotice marker = new WeimiNotice(NoticeType.logging, "marker", "");
			NotifyCenter.clientNotifyChannel.add(marker);
			assertSame(marker, StubFixture.awaitNotice(n -> n == marker
					|| n.getNoticeType() == NoticeType.sendfinished && "hfw1".equals(n.getWithtag())));
		}
	}
}
