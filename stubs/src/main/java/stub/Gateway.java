/*
 * Stand-in for the chat server's TCP gateway: it accepts client connections, reads and writes the
 * framed WeimiPackets (version 2, command 0, int32 length, body), and answers each packet by sort
 * and callbackId: handshake, unread, sync, file upload and download, heartbeat, active, logout,
 * notices, contacts, the app proxy and conference commands. One reader thread per connection;
 * writes are serialised per connection.
 */
package stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zalvilix.wchat.protocol.Command;
import com.zalvilix.wchat.protocol.WChatMessage;
import com.zalvilix.wchat.protocol.Weimi;

class Gateway {

	static final int MAX_BODY = 10 * 1024 * 1024;

	private final StubServer server;
	private ServerSocket serverSocket;
	private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
	private int connCount;

	Gateway(StubServer server) {
		this.server = server;
	}

	void start(int port) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(this::acceptLoop, "stub-gw-accept");
		t.setDaemon(true);
		t.start();
	}

	int getPort() {
		return serverSocket.getLocalPort();
	}

	void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		for (Conn c : conns) {
			c.close();
		}
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Conn conn = new Conn(socket, ++connCount);
				conns.add(conn);
				Thread t = new Thread(conn, "stub-gw-conn-" + conn.number);
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					StubServer.log("accept failed: " + e.getMessage());
				}
			}
		}
	}

	/** One client connection. uid and token are set by a successful handshake. */
	class Conn implements Runnable {
		final Socket socket;
		final int number;
		private final DataOutputStream out;
		volatile String uid;
		volatile String token;

		Conn(Socket socket, int number) throws IOException {
			this.socket = socket;
			this.number = number;
			this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		@Override
		public void run() {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
				while (true) {
					int version = in.read();
					if (version < 0) {
						break;
					}
					in.readByte();
					int length = in.readInt();
					if (version != 2 || length < 0 || length >= MAX_BODY) {
						StubServer.log("conn " + number + ": bad frame version=" + version + " length=" + length + ", closing");
						break;
					}
					byte[] body = new byte[length];
					in.readFully(body);
					Weimi.WeimiPacket packet;
					try {
						packet = Weimi.WeimiPacket.parseFrom(body);
					} catch (InvalidProtocolBufferException e) {
						StubServer.log("conn " + number + ": unparsable packet skipped");
						continue;
					}
					try {
						handle(this, packet);
					} catch (RuntimeException e) {
						StubServer.log("conn " + number + ": error on sort " + packet.getSort() + "/" + packet.getCallbackId() + ": " + e);
						e.printStackTrace(System.out);
					}
				}
			} catch (EOFException e) {
			} catch (IOException e) {
				if (!socket.isClosed()) {
					StubServer.log("conn " + number + ": " + e.getMessage());
				}
			} finally {
				close();
			}
		}

		synchronized void send(Weimi.WeimiPacket packet) {
			byte[] body = packet.toByteArray();
			try {
				out.writeByte(2);
				out.writeByte(0);
				out.writeInt(body.length);
				out.write(body);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			if (conns.remove(this)) {
				server.setOffline(uid, this);
				if (uid != null) {
					StubServer.log(uid + " disconnected (conn " + number + ")");
				}
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	static Weimi.WeimiPacket.Builder packet(int sort, String callbackId, int code) {
		Weimi.WeimiPacket.Builder b = Weimi.WeimiPacket.newBuilder().setSort(sort).setCode(code);
		if (callbackId != null) {
			b.setCallbackId(callbackId);
		}
		return b;
	}

	private void handle(Conn conn, Weimi.WeimiPacket p) {
		String cb = p.getCallbackId();
		switch (p.getSort()) {
		case 273:
			handshake(conn, p);
			return;
		case 1:
			if ("1".equals(cb)) {
				conn.send(packet(1, "1", 200).setText(conn.token == null ? "" : conn.token).build());
			} else {
				conn.send(packet(1, cb, 200).setText("").build());
			}
			return;
		default:
		}
		if (conn.uid == null) {
			StubServer.log("conn " + conn.number + ": sort " + p.getSort() + "/" + cb + " before login, refused");
			conn.send(packet(p.getSort(), cb, 401).build());
			return;
		}
		switch (p.getSort()) {
		case 257:
			if ("14".equals(cb)) {
				unread(conn);
			} else if ("7".equals(cb)) {
				sync(conn, p);
			} else if ("15".equals(cb)) {
				upload(conn, p);
			} else if ("16".equals(cb)) {
				download(conn, p);
			} else {
				StubServer.log(conn.uid + ": 257/" + cb + " not served");
			}
			break;
		case 400:
			server.dropToken(conn.token);
			server.setOffline(conn.uid, conn);
			StubServer.log(conn.uid + " logged out");
			conn.token = null;
			conn.close();
			break;
		case 274:
			notice(conn, p);
			break;
		case 321:
			synchronized (server) {
				server.contacts.put(conn.uid, p.getContent().toStringUtf8());
			}
			StubServer.log(conn.uid + " uploaded contacts (" + p.getContent().size() + " bytes)");
			conn.send(packet(321, cb, 200).setContent(json(new JSONObject().put("code", 200).put("result", "ok"))).build());
			break;
		case 388:
			appProxy(conn, p);
			break;
		case 772:
			conference(conn, p);
			break;
		default:
			StubServer.log(conn.uid + ": sort " + p.getSort() + "/" + cb + " ignored");
		}
	}

	private void handshake(Conn conn, Weimi.WeimiPacket p) {
		String cb = p.getCallbackId();
		String authorization = null;
		try {
			for (Weimi.Attribute a : Weimi.HttpReq.parseFrom(p.getContent()).getHeadersList()) {
				if ("authorization".equalsIgnoreCase(a.getName().toStringUtf8())) {
					authorization = a.getValue().toStringUtf8();
				}
			}
		} catch (InvalidProtocolBufferException e) {
		}
		String type = authorization == null ? "none" : authorization.split(" ")[0];
		String uid = server.authenticate(authorization);
		if (uid == null) {
			StubServer.log("login refused (" + type + ", conn " + conn.number + ")");
			conn.send(packet(273, cb, 401).build());
			return;
		}
		String token = server.newToken(uid);
		if (conn.uid != null && !conn.uid.equals(uid)) {
			server.setOffline(conn.uid, conn);
		}
		conn.uid = uid;
		conn.token = token;
		server.setOnline(uid, conn);
		JSONObject content = new JSONObject().put("systemTime", StubServer.now())
				.put("conf", new JSONObject().put("pieceSize", StubServer.PIECE_SIZE));
		conn.send(packet(273, cb, 200).setUid(uid).setText(token).setContent(json(content)).build());
		StubServer.log("login " + uid + " (" + type + ", conn " + conn.number + ")");
	}

	private void unread(Conn conn) {
		List<String> folders = server.unreadFolders(conn.uid);
		conn.send(packet(257, "14", 200).setContent(folderList(folders)).build());
	}

	private static ByteString folderList(List<String> folders) {
		return WChatMessage.FolderSyncResp.newBuilder().addAllChildId(folders).setNextKey("").build().toByteString();
	}

	private void sync(Conn conn, Weimi.WeimiPacket p) {
		WChatMessage.SyncReq req;
		try {
			req = WChatMessage.SyncReq.parseFrom(p.getContent());
		} catch (InvalidProtocolBufferException e) {
			StubServer.log(conn.uid + ": unparsable SyncReq");
			return;
		}
		StubServer.SyncResult result = server.sync(conn.uid, req, p.getCommand() == Command.Room);
		conn.send(packet(257, "7", 200).setContent(result.resp.toByteString()).build());
		for (Map.Entry<String, String> e : result.pushes.entrySet()) {
			Conn target = server.connOf(e.getKey());
			if (target != null) {
				List<String> folder = new ArrayList<>();
				folder.add(e.getValue());
				target.send(packet(257, null, 200).setContent(folderList(folder)).build());
			}
		}
		for (Map.Entry<String, Integer> e : result.fileChecks.entrySet()) {
			String fileId = e.getKey();
			int limitHint = e.getValue();
			server.timer.schedule(() -> reportMissing(conn, fileId, limitHint), StubServer.FILE_CHECK_DELAY, TimeUnit.SECONDS);
		}
	}

	/** Tells the sender of a file meta which slices the server still lacks. */
	private void reportMissing(Conn conn, String fileId, int limitHint) {
		List<Integer> missing = server.missingSlices(fileId, limitHint);
		if (missing == null) {
			return;
		}
		StubServer.log("file " + fileId + " still misses slices " + missing);
		WChatMessage.FileData.Builder data = WChatMessage.FileData.newBuilder().setId(fileId);
		for (int index : missing) {
			data.addSlice(WChatMessage.DataSlice.newBuilder().setIndex(index));
		}
		conn.send(packet(257, "15", 200).setContent(data.build().toByteString()).build());
	}

	private void upload(Conn conn, Weimi.WeimiPacket p) {
		WChatMessage.FileData data;
		try {
			data = WChatMessage.FileData.parseFrom(p.getContent());
		} catch (InvalidProtocolBufferException e) {
			StubServer.log(conn.uid + ": unparsable FileData");
			return;
		}
		for (WChatMessage.DataSlice slice : data.getSliceList()) {
			if (server.storeSlice(data.getId(), slice)) {
				WChatMessage.FileData done = WChatMessage.FileData.newBuilder().setId(data.getId()).build();
				conn.send(packet(257, "15", 200).setContent(done.toByteString()).build());
			}
		}
	}

	private void download(Conn conn, Weimi.WeimiPacket p) {
		WChatMessage.FileData req;
		try {
			req = WChatMessage.FileData.parseFrom(p.getContent());
		} catch (InvalidProtocolBufferException e) {
			StubServer.log(conn.uid + ": unparsable FileData");
			return;
		}
		String id = req.getId();
		List<WChatMessage.DataSlice> slices;
		if (req.getSliceCount() == 0) {
			slices = server.fileSlices(id);
		} else {
			slices = new ArrayList<>();
			for (WChatMessage.DataSlice s : req.getSliceList()) {
				WChatMessage.DataSlice slice = server.fileSlice(id, s.getIndex());
				if (slice == null) {
					slices = null;
					break;
				}
				slices.add(slice);
			}
		}
		if (slices == null) {
			StubServer.log(conn.uid + " asked for unknown or incomplete file " + id);
			conn.send(packet(257, "16", 404).setContent(WChatMessage.FileData.newBuilder().setId(id).build().toByteString()).build());
			return;
		}
		for (WChatMessage.DataSlice slice : slices) {
			WChatMessage.FileData data = WChatMessage.FileData.newBuilder().setId(id).addSlice(slice).build();
			conn.send(packet(257, "16", 200).setContent(data.toByteString()).build());
		}
		StubServer.log(conn.uid + " downloaded " + id + " (" + slices.size() + " slices)");
	}

	private void notice(Conn conn, Weimi.WeimiPacket p) {
		String to;
		try {
			to = new JSONObject(p.getContent().toStringUtf8()).optString("to", "");
		} catch (RuntimeException e) {
			StubServer.log(conn.uid + ": notice without JSON dropped");
			return;
		}
		Conn target = server.connOf(to);
		if (target != null) {
			target.send(packet(274, p.getCallbackId(), 200).setUid(conn.uid).setContent(p.getContent()).build());
			StubServer.log("notice " + conn.uid + " -> " + to);
		} else {
			StubServer.log("notice " + conn.uid + " -> " + to + " dropped: not online");
		}
		conn.send(packet(257, "18", 200).build());
	}

	/** Runs the described HTTP call against the stand-in's own handlers and replies with its body. */
	private void appProxy(Conn conn, Weimi.WeimiPacket p) {
		String cb = p.getCallbackId();
		HttpApi.Reply reply;
		try {
			JSONObject req = new JSONObject(p.getContent().toStringUtf8());
			String url = req.optString("url", "");
			Map<String, Object> params = new HashMap<>();
			String path = url;
			if (url.startsWith("http")) {
				URI uri = URI.create(url);
				path = uri.getPath();
				HttpApi.parseForm(uri.getRawQuery(), params);
			} else if (url.indexOf('?') >= 0) {
				path = url.substring(0, url.indexOf('?'));
				HttpApi.parseForm(url.substring(url.indexOf('?') + 1), params);
			}
			HttpApi.parseForm(req.optString("params", ""), params);
			String fileParam = req.optString("fileParam", "");
			if (p.hasBinary() && !fileParam.isEmpty()) {
				params.put(fileParam, p.getBinary().toByteArray());
			}
			String method = req.optInt("requestType", 0) == 1 ? "GET" : "POST";
			reply = server.api.call(method, path, params, "MAuth " + conn.token);
			StubServer.log("app proxy " + conn.uid + " " + method + " " + path + " -> " + reply.status);
		} catch (RuntimeException e) {
			reply = HttpApi.error(400, "bad app proxy request: " + e.getMessage());
		}
		conn.send(packet(388, cb, reply.status).setContent(ByteString.copyFrom(reply.body)).build());
	}

	private void conference(Conn conn, Weimi.WeimiPacket p) {
		String cb = p.getCallbackId();
		JSONObject req;
		try {
			req = new JSONObject(p.getContent().toStringUtf8());
		} catch (RuntimeException e) {
			conn.send(packet(772, cb, 400).setContent(json(new JSONObject().put("code", 400).put("error", "bad JSON"))).build());
			return;
		}
		int cmd = req.optInt("cmd", 0);
		JSONObject reply = new JSONObject().put("cmd", cmd).put("code", 200);
		Map<String, JSONObject> pushes = new HashMap<>();
		synchronized (server) {
			if (cmd == 1) {
				String groupId = req.optString("groupid", "");
				StubServer.Conference c = new StubServer.Conference(server.newConferenceId(), server.randomHex(), groupId);
				c.members.add(conn.uid);
				server.conferences.put(c.id, c);
				reply.put("groupid", groupId).put("room", new JSONObject().put("id", c.id).put("key", c.key));
				StubServer.log("conference " + c.id + " created by " + conn.uid + " for group " + groupId);
			} else {
				JSONObject room = req.optJSONObject("room");
				String roomId = room != null ? room.optString("id", "") : req.optString("room", "");
				StubServer.Conference c = server.conferences.get(roomId);
				if (c == null) {
					reply.put("code", 404).put("error", "unknown conference room " + roomId);
				} else if (cmd == 2) {
					JSONObject invite = new JSONObject().put("cmd", 2).put("from", conn.uid).put("groupid", c.groupId)
							.put("room", new JSONObject().put("id", c.id).put("key", c.key));
					for (String to : list(req.optString("to", ""))) {
						c.members.add(to);
						pushes.put(to, invite);
					}
					reply.put("room", c.id).put("to", new JSONArray(list(req.optString("to", ""))));
				} else if (cmd == 4 || cmd == 5 || cmd == 6) {
					for (String uid : list(req.optString("uid", ""))) {
						if (cmd == 4) {
							c.members.remove(uid);
							c.muted.remove(uid);
							pushes.put(uid, new JSONObject().put("cmd", 4).put("from", conn.uid).put("room", c.id));
						} else if (cmd == 5) {
							c.muted.add(uid);
						} else {
							c.muted.remove(uid);
						}
					}
					reply.put("room", c.id).put("uid", new JSONArray(list(req.optString("uid", ""))));
				} else if (cmd == 7) {
					JSONArray members = new JSONArray();
					for (String uid : c.members) {
						members.put(new JSONObject().put("uid", uid).put("muted", c.muted.contains(uid)));
					}
					reply.put("room", c.id).put("groupid", c.groupId).put("members", members);
				} else {
					reply.put("code", 400).put("error", "unknown cmd " + cmd);
				}
				if (c != null) {
					StubServer.log("conference " + c.id + " cmd " + cmd + " by " + conn.uid);
				}
			}
		}
		conn.send(packet(772, cb, reply.getInt("code")).setContent(json(reply)).build());
		for (Map.Entry<String, JSONObject> e : pushes.entrySet()) {
			Conn target = server.connOf(e.getKey());
			if (target != null) {
				target.send(packet(772, "Conference", 200).setContent(json(e.getValue())).build());
			}
		}
	}

	static List<String> list(String commaSeparated) {
		List<String> result = new ArrayList<>();
		for (String s : commaSeparated.split(",")) {
			if (!s.trim().isEmpty()) {
				result.add(s.trim());
			}
		}
		return result;
	}

	static ByteString json(JSONObject o) {
		return ByteString.copyFromUtf8(o.toString());
	}
}
