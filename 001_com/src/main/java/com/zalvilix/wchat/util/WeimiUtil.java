package com.zalvilix.wchat.util;

import com.google.protobuf.ByteString;
import com.zalvilix.wchat.protocol.Command;
import com.zalvilix.wchat.protocol.Weimi;
import com.zalvilix.wchat.protocol.WeimiSort;

/**
 * Builds the packets sent to the gateway, unframed: HttpUtil adds the frame header.
 */
public class WeimiUtil {

	public static byte[] generateRequestEntity(String callbackId, int sort, ByteString content, Command command) {
		return packet(callbackId, sort, content, command).build().toByteArray();
	}

	/** A request with an optional binary attachment (app proxy and contacts). */
	public static byte[] generateRequestEntityExt(String callbackId, int sort, ByteString content, byte[] data) {
		Weimi.WeimiPacket.Builder packet = packet(callbackId, sort, content, null);
		if (data != null) {
			packet.setBinary(ByteString.copyFrom(data));
		}
		return packet.build().toByteArray();
	}

	/** The login handshake (sort 273), carrying the session's headers. */
	public static byte[] generateRequestEntityHandshake(ManagerCenter mc, String callbackId) {
		return packet(callbackId, WeimiSort.handshake, mc.getHandshakeReq().build().toByteString(), null).build().toByteArray();
	}

	private static Weimi.WeimiPacket.Builder packet(String callbackId, int sort, ByteString content, Command command) {
		Weimi.WeimiPacket.Builder packet = Weimi.WeimiPacket.newBuilder().setSort(sort);
		if (callbackId != null) {
			packet.setCallbackId(callbackId);
		}
		if (content != null) {
			packet.setContent(content);
		}
		if (command != null) {
			packet.setCommand(command);
		}
		return packet;
	}
}
