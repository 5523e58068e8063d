/*
 * Stand-in for the chat server as a whole: it starts the TCP gateway and the HTTP listeners, and
 * holds every piece of server state in memory (users, tokens, inboxes, history, files, groups and
 * rooms, blacklists, push subscriptions). Messages are stored, routed and paged here. Everything is
 * lost on stop. It prints what it does to stdout.
 */
package stub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.sun.net.httpserver.HttpServer;
import com.zalvilix.wchat.protocol.FolderID;
import com.zalvilix.wchat.protocol.WChatMessage;

import test.ConfigFile;

public class StubServer {

	/** Largest page of metas in one SyncResp. */
	static final int PAGE_SIZE = 50;
	/** Upload slice size announced in the handshake reply. */
	static final int PIECE_SIZE = 51200;
	/** Seconds after a file meta before missing slices are reported to the sender. */
	static final int FILE_CHECK_DELAY = 5;

	/** One folder's metas for its owner, oldest first, and the last server id acknowledged. */
	static class Inbox {
		final List<WChatMessage.Meta> metas = new ArrayList<>();
		long acked;
	}

	/** An uploaded file: slices by index and the slice count. */
	static class StoredFile {
		final TreeMap<Integer, ByteString> slices = new TreeMap<>();
		int limit;
		boolean reported;

		List<Integer> missing(int limitHint) {
			List<Integer> result = new ArrayList<>();
			int n = limit > 0 ? limit : limitHint;
			for (int i = 1; i <= n; i++) {
				if (!slices.containsKey(i)) {
					result.add(i);
				}
			}
			return result;
		}

		boolean complete() {
			return limit > 0 && missing(0).isEmpty();
		}
	}

	/** A group, or a room when cat1 is 3. */
	static class Group {
		final String gid;
		String name = "";
		String intra = "";
		String owner = "";
		int cat1;
		int cat2;
		final Set<String> members = new LinkedHashSet<>();
		final Set<String> gagged = new HashSet<>();

		Group(String gid) {
			this.gid = gid;
		}

		JSONObject toJson() {
			return new JSONObject().put("gid", gid).put("name", name).put("intra", intra)
					.put("cat1", cat1).put("cat2", cat2).put("owner", owner)
					.put("members", new JSONArray(members)).put("gagged", new JSONArray(gagged));
		}
	}

	/** A conference room made by 772 cmd 1. */
	static class Conference {
		final String id;
		final String key;
		final String groupId;
		final Set<String> members = new LinkedHashSet<>();
		final Set<String> muted = new HashSet<>();

		Conference(String id, String key, String groupId) {
			this.id = id;
			this.key = key;
			this.groupId = groupId;
		}
	}

	/** What a sync produced: the reply, a folder to push per recipient, and files to check. */
	static class SyncResult {
		WChatMessage.SyncResp resp;
		final Map<String, String> pushes = new LinkedHashMap<>();
		final Map<String, Integer> fileChecks = new LinkedHashMap<>();
	}

	private final int gwPortWanted;
	private final int httpPortWanted;
	private final int pushPortWanted;

	final Map<String, String> passwords = new HashMap<>();
	final Map<String, String> tokens = new HashMap<>();
	final Map<String, Gateway.Conn> online = new HashMap<>();
	final Map<String, Inbox> inboxes = new HashMap<>();
	final Map<String, List<WChatMessage.Meta>> history = new HashMap<>();
	final Map<String, StoredFile> files = new HashMap<>();
	final Map<String, Group> groups = new LinkedHashMap<>();
	final Map<String, Conference> conferences = new HashMap<>();
	final Map<String, Set<String>> blacklists = new HashMap<>();
	final Map<String, JSONObject> pushSubscriptions = new HashMap<>();
	final Map<String, String> contacts = new HashMap<>();
	final Map<String, String> udidUsers = new HashMap<>();

	/** Server message ids start at the start time, so keys held across a restart stay below them. */
	private long lastMessageId = System.currentTimeMillis();
	private int lastUdidUid = 100000;
	private int lastGid = 200000;
	private final SecureRandom random = new SecureRandom();

	private Gateway gateway;
	HttpApi api;
	private HttpServer httpServer;
	private HttpServer pushServer;
	private ExecutorService httpThreads;
	ScheduledExecutorService timer;

	public StubServer(int gwPort, int httpPort, int pushPort, Map<String, String> accounts) {
		this.gwPortWanted = gwPort;
		this.httpPortWanted = httpPort;
		this.pushPortWanted = pushPort;
		if (accounts != null) {
			passwords.putAll(accounts);
		}
	}

	/** Binds the gateway and the HTTP listener on loopback; a push listener failure is only logged. */
	public void start() throws IOException {
		timer = Executors.newSingleThreadScheduledExecutor(daemon("stub-timer"));
		httpThreads = Executors.newCachedThreadPool(daemon("stub-http"));
		gateway = new Gateway(this);
		gateway.start(gwPortWanted);
		api = new HttpApi(this);
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPortWanted), 50);
		httpServer.createContext("/", api);
		httpServer.setExecutor(httpThreads);
		httpServer.start();
		if (pushPortWanted != httpPortWanted || pushPortWanted == 0) {
			try {
				pushServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pushPortWanted), 50);
				pushServer.createContext("/", api);
				pushServer.setExecutor(httpThreads);
				pushServer.start();
			} catch (IOException e) {
				log("push listener on port " + pushPortWanted + " not bound: " + e.getMessage());
				pushServer = null;
			}
		}
		log("gateway on " + getGatewayPort() + ", http on " + getHttpPort() + ", push on " + getPushPort()
				+ ", " + passwords.size() + " accounts");
	}

	public void stop() {
		if (gateway != null) {
			gateway.stop();
		}
		if (httpServer != null) {
			httpServer.stop(0);
		}
		if (pushServer != null) {
			pushServer.stop(0);
		}
		if (httpThreads != null) {
			httpThreads.shutdownNow();
		}
		if (timer != null) {
			timer.shutdownNow();
		}
		log("stopped");
	}

	public int getGatewayPort() {
		return gateway.getPort();
	}

	public int getHttpPort() {
		return httpServer.getAddress().getPort();
	}

	/** The port push calls are served on, or -1 when the push listener could not be bound. */
	public int getPushPort() {
		if (pushServer != null) {
			return pushServer.getAddress().getPort();
		}
		return pushPortWanted == httpPortWanted ? getHttpPort() : -1;
	}

	/** args[0]: the console's ini file. Ports come from gwport and the api URL; push is on port 80. */
	public static void main(String[] args) throws Exception {
		ConfigFile config = new ConfigFile(args.length > 0 ? args[0] : "account.txt");
		int gwPort = (int) config.getInfoLong("gwport", 9090);
		int httpPort = URI.create(config.getInfo("api", "http://127.0.0.1:8080").trim()).getPort();
		if (httpPort < 0) {
			httpPort = 80;
		}
		String hmbox = config.getInfo("hmbox", null);
		if (hmbox != null) {
			int hmboxPort = URI.create(hmbox.trim()).getPort();
			if ((hmboxPort < 0 ? 80 : hmboxPort) != httpPort) {
				log("warning: hmbox port differs from api port " + httpPort + "; history is served on " + httpPort);
			}
		}
		Map<String, String> accounts = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : config.getAccount().entrySet()) {
			accounts.put(e.getKey().trim(), e.getValue() == null ? "" : e.getValue().trim());
		}
		StubServer server = new StubServer(gwPort, httpPort, 80, accounts);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		Thread.currentThread().join();
	}

	/************************************ users and tokens ************************************/

	/**
	 * Checks an authorization value "WBasic|WOAuth|MAuth credential" and returns the uid, or null.
	 * WBasic registers unknown names and refuses a wrong password; WOAuth and MAuth need a known
	 * token.
	 */
	synchronized String authenticate(String authorization) {
		if (authorization == null) {
			return null;
		}
		int space = authorization.indexOf(' ');
		if (space < 0) {
			return null;
		}
		String type = authorization.substring(0, space);
		String credential = authorization.substring(space + 1).trim();
		if (type.endsWith("Basic")) {
			String plain = decrypt(credential);
			int colon = plain == null ? -1 : plain.indexOf(':');
			if (colon <= 0) {
				return null;
			}
			String name = plain.substring(0, colon);
			String password = plain.substring(colon + 1);
			if (!validId(name)) {
				return null;
			}
			String known = passwords.get(name);
			if (known == null) {
				passwords.put(name, password);
				log("registered user " + name);
			} else if (!known.equals(password)) {
				return null;
			}
			return name;
		}
		if (type.endsWith("OAuth")) {
			String accessToken = decrypt(credential);
			return accessToken == null ? null : tokens.get(accessToken);
		}
		if (type.equals("MAuth")) {
			return tokens.get(credential);
		}
		return null;
	}

	private static String decrypt(String credential) {
		try {
			return ServerKey.decrypt(credential);
		} catch (Exception e) {
			log("credential not decrypted: " + e);
			return null;
		}
	}

	/** Ids are joined with '-' into folder and file ids, and group ids are wrapped in '$'. */
	static boolean validId(String id) {
		return id != null && !id.isEmpty() && id.indexOf('-') < 0 && id.indexOf('$') < 0 && id.indexOf(':') < 0;
	}

	/** A new hex token for uid: hex only, since tokens travel in headers and URL parameters. */
	synchronized String newToken(String uid) {
		String token = randomHex();
		tokens.put(token, uid);
		return token;
	}

	synchronized String randomHex() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	synchronized String uidOfToken(String token) {
		return token == null ? null : tokens.get(token);
	}

	synchronized void dropToken(String token) {
		if (token != null) {
			tokens.remove(token);
		}
	}

	/** The uid for (client_id, udid), made on first use: numeric, since the client reads it with getInt. */
	synchronized String udidUser(String clientId, String udid) {
		String key = clientId + "/" + udid;
		String uid = udidUsers.get(key);
		if (uid == null) {
			do {
				uid = Integer.toString(++lastUdidUid);
			} while (passwords.containsKey(uid) || udidUsers.containsValue(uid));
			udidUsers.put(key, uid);
			log("registered udid " + udid + " as uid " + uid);
		}
		return uid;
	}

	synchronized void setOnline(String uid, Gateway.Conn conn) {
		online.put(uid, conn);
	}

	synchronized void setOffline(String uid, Gateway.Conn conn) {
		if (uid != null && online.get(uid) == conn) {
			online.remove(uid);
		}
	}

	synchronized Gateway.Conn connOf(String uid) {
		return online.get(uid);
	}

	/** For tests of re-login and auth lapse only: sends uid's connection a bare packet with code 901, 902 or 903. */
	public boolean emitCode(String uid, int code) {
		Gateway.Conn conn = connOf(uid);
		if (conn == null) {
			return false;
		}
		log("code " + code + " sent to " + uid);
		conn.send(Gateway.packet(1, null, code).build());
		return true;
	}

	/************************************ sync and routing ************************************/

	/** Folders of uid that hold metas it has not acknowledged. */
	synchronized List<String> unreadFolders(String uid) {
		List<String> result = new ArrayList<>();
		for (Map.Entry<String, Inbox> e : inboxes.entrySet()) {
			if (e.getKey().startsWith(uid + "-") && !e.getValue().metas.isEmpty()) {
				result.add(e.getKey());
			}
		}
		return result;
	}

	/**
	 * Stores and routes the request's outgoing metas, acknowledges up to the id in its key, and
	 * returns the next page of the folder with receipts.
	 */
	synchronized SyncResult sync(String uid, WChatMessage.SyncReq req, boolean room) {
		String folder = req.getFolderId();
		String[] parts = folder.split("-");
		String tag = parts.length > 2 ? parts[1] : "";
		String peer = parts.length > 2 ? parts[2] : "";
		int now = now();
		SyncResult result = new SyncResult();
		WChatMessage.SyncResp.Builder resp = WChatMessage.SyncResp.newBuilder().setFolderId(folder)
				.setIsFullSync(false);
		for (WChatMessage.Meta m : req.getClientChangesList()) {
			String id = Long.toString(++lastMessageId);
			WChatMessage.Meta.Builder b = m.toBuilder().setId(id).setTime(now);
			if (m.getFrom().isEmpty()) {
				b.setFrom(uid);
			}
			if (m.getTo().isEmpty()) {
				b.setTo(peer);
			}
			WChatMessage.Meta meta = b.build();
			boolean accepted;
			if (room || FolderID.ROOM_TAG.equals(tag)) {
				accepted = routeRoom(uid, meta, result);
			} else if (FolderID.GROU_TAG.equals(tag)) {
				accepted = routeGroup(uid, meta, result);
			} else {
				accepted = routeSingle(uid, meta, result);
			}
			if (accepted) {
				resp.addClientChanges(WChatMessage.Meta.newBuilder().setId(m.getId())
						.setContent(ByteString.copyFromUtf8(id)).setTime(now));
				checkFileMeta(meta, result);
			}
		}
		Inbox inbox = inboxes.get(folder);
		List<WChatMessage.Meta> page = new ArrayList<>();
		if (inbox != null) {
			long ack = keyId(req.getKey());
			if (ack > inbox.acked) {
				inbox.acked = ack;
			}
			inbox.metas.removeIf(x -> Long.parseLong(x.getId()) <= inbox.acked);
			page.addAll(inbox.metas.subList(0, Math.min(PAGE_SIZE, inbox.metas.size())));
		}
		resp.addAllServerChanges(page);
		// Never "0"; empty only when nothing is left, so the client stops after an empty page.
		resp.setNextKey(page.isEmpty() ? "" : folder + ".+" + page.get(page.size() - 1).getId());
		result.resp = resp.build();
		return result;
	}

	/** The server id acknowledged by a key "anything.+id" (or a bare id); 0 for "0", "" or junk. */
	static long keyId(String key) {
		if (key == null) {
			return 0;
		}
		int p = key.lastIndexOf(".+");
		String id = p >= 0 ? key.substring(p + 2) : key;
		try {
			return Long.parseLong(id);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private boolean routeSingle(String from, WChatMessage.Meta meta, SyncResult result) {
		String to = meta.getTo();
		Set<String> black = blacklists.get(to);
		if (black != null && black.contains(from)) {
			log("message " + from + " -> " + to + " " + describe(meta) + " not delivered: sender blacklisted");
			return true;
		}
		deliver(FolderID.onConversation(to, from), to, meta, result);
		addHistory(pairKey(from, to), meta);
		log("message " + from + " -> " + to + " " + describe(meta));
		return true;
	}

	private boolean routeGroup(String from, WChatMessage.Meta meta, SyncResult result) {
		String gid = plainGid(meta.getTo());
		Group group = groups.get(gid);
		if (group == null) {
			log("message " + from + " -> group " + gid + " refused: unknown group");
			return false;
		}
		if (group.gagged.contains(from)) {
			log("message " + from + " -> group " + gid + " refused: sender gagged");
			return false;
		}
		for (String member : group.members) {
			if (!member.equals(from)) {
				deliver(FolderID.onGroup(member, meta.getTo()), member, meta, result);
			}
		}
		addHistory(gid, meta);
		log("message " + from + " -> group " + gid + " " + describe(meta) + " to " + (group.members.size() - 1) + " members");
		return true;
	}

	private boolean routeRoom(String from, WChatMessage.Meta meta, SyncResult result) {
		String roomId = meta.getTo();
		Group room = groups.get(roomId);
		if (room == null) {
			room = newRoom(roomId, from);
		}
		if (room.gagged.contains(from)) {
			log("message " + from + " -> room " + roomId + " refused: sender gagged");
			return false;
		}
		if (room.members.add(from)) {
			log(from + " joined room " + roomId + " by sending");
		}
		for (String member : room.members) {
			if (!member.equals(from)) {
				deliver(FolderID.onRoom(member, roomId), member, meta, result);
			}
		}
		addHistory(roomId, meta);
		log("message " + from + " -> room " + roomId + " " + describe(meta) + " to " + (room.members.size() - 1) + " members");
		return true;
	}

	private void deliver(String folder, String recipient, WChatMessage.Meta meta, SyncResult result) {
		inboxes.computeIfAbsent(folder, k -> new Inbox()).metas.add(meta);
		result.pushes.put(recipient, folder);
	}

	private void addHistory(String key, WChatMessage.Meta meta) {
		history.computeIfAbsent(key, k -> new ArrayList<>()).add(meta);
	}

	/** A file meta whose file is not complete yet is checked again a few seconds later. */
	private void checkFileMeta(WChatMessage.Meta meta, SyncResult result) {
		int type = meta.getType().isEmpty() ? 0 : meta.getType().byteAt(0);
		if (type != 3 && type != 4 && type != 5 && type != 18) {
			return;
		}
		String fileId = meta.getContent().toStringUtf8();
		StoredFile file = files.get(fileId);
		if (file != null && file.complete()) {
			return;
		}
		int limitHint = 0;
		try {
			WChatMessage.ExtContent ext = WChatMessage.ExtContent.parseFrom(meta.getContentExt());
			if (ext.getPiecesize() > 0) {
				limitHint = (ext.getLength() + ext.getPiecesize() - 1) / ext.getPiecesize();
			}
		} catch (InvalidProtocolBufferException e) {
		}
		result.fileChecks.put(fileId, limitHint);
	}

	static String pairKey(String a, String b) {
		return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
	}

	/** "G$123$1" and "123" both give "123". */
	static String plainGid(String gid) {
		if (gid != null && gid.startsWith("G$")) {
			String rest = gid.substring(2);
			int end = rest.indexOf('$');
			return end >= 0 ? rest.substring(0, end) : rest;
		}
		return gid;
	}

	/** Up to num metas of a conversation older than before (seconds, 0 = any), newest first. */
	synchronized List<WChatMessage.Meta> historyPage(String key, long before, int num) {
		List<WChatMessage.Meta> result = new ArrayList<>();
		List<WChatMessage.Meta> all = history.get(key);
		if (all == null) {
			return result;
		}
		for (int i = all.size() - 1; i >= 0 && result.size() < num; i--) {
			WChatMessage.Meta m = all.get(i);
			if (before <= 0 || m.getTime() < before) {
				result.add(m);
			}
		}
		return result;
	}

	/************************************ files ************************************/

	/** Stores one slice; true when this slice completed the file. */
	synchronized boolean storeSlice(String fileId, WChatMessage.DataSlice slice) {
		if (slice.getIndex() < 1) {
			return false;
		}
		StoredFile file = files.computeIfAbsent(fileId, k -> new StoredFile());
		if (slice.getLimit() > 0) {
			file.limit = slice.getLimit();
		}
		file.slices.put(slice.getIndex(), slice.getData());
		if (!file.reported && file.complete()) {
			file.reported = true;
			long size = 0;
			for (ByteString b : file.slices.values()) {
				size += b.size();
			}
			log("file stored " + fileId + " slices=" + file.limit + " bytes=" + size);
			return true;
		}
		return false;
	}

	/** Missing slice indexes, or null when the file is complete or its size is unknown. */
	synchronized List<Integer> missingSlices(String fileId, int limitHint) {
		StoredFile file = files.get(fileId);
		if (file == null) {
			file = new StoredFile();
		}
		List<Integer> missing = file.missing(limitHint);
		return file.complete() || missing.isEmpty() ? null : missing;
	}

	/** The whole file's slices in order, or null when it is unknown or incomplete. */
	synchronized List<WChatMessage.DataSlice> fileSlices(String fileId) {
		StoredFile file = files.get(fileId);
		if (file == null || !file.complete()) {
			return null;
		}
		List<WChatMessage.DataSlice> result = new ArrayList<>();
		for (Map.Entry<Integer, ByteString> e : file.slices.entrySet()) {
			if (e.getKey() <= file.limit) {
				result.add(slice(e.getKey(), file.limit, e.getValue()));
			}
		}
		return result;
	}

	/** One slice, or null when the server does not hold it. */
	synchronized WChatMessage.DataSlice fileSlice(String fileId, int index) {
		StoredFile file = files.get(fileId);
		if (file == null || !file.slices.containsKey(index)) {
			return null;
		}
		return slice(index, file.limit, file.slices.get(index));
	}

	private static WChatMessage.DataSlice slice(int index, int limit, ByteString data) {
		return WChatMessage.DataSlice.newBuilder().setIndex(index).setLimit(limit).setData(data).build();
	}

	/************************************ groups and rooms ************************************/

	/** A new group with a fresh numeric gid; the creator is owner and member. */
	synchronized Group newGroup(String owner) {
		String gid;
		do {
			gid = Integer.toString(++lastGid);
		} while (groups.containsKey(gid));
		Group group = new Group(gid);
		group.owner = owner;
		group.members.add(owner);
		groups.put(gid, group);
		return group;
	}

	/** A room with a client-chosen id, made when someone enters or sends to an unknown room. */
	synchronized Group newRoom(String roomId, String owner) {
		Group room = new Group(roomId);
		room.cat1 = 3;
		room.name = "room" + roomId;
		room.owner = owner;
		groups.put(roomId, room);
		log("room " + roomId + " created by " + owner);
		return room;
	}

	synchronized String newConferenceId() {
		String id;
		do {
			id = "c" + Integer.toString(++lastGid);
		} while (conferences.containsKey(id));
		return id;
	}

	/************************************ helpers ************************************/

	static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	static String describe(WChatMessage.Meta meta) {
		int type = meta.getType().isEmpty() ? 0 : meta.getType().byteAt(0);
		String text;
		switch (type) {
		case 1:
		case 10:
		case 11:
		case 17:
			text = meta.getContent().toStringUtf8();
			if (text.length() > 60) {
				text = text.substring(0, 60) + "...";
			}
			text = "text \"" + text + "\"";
			break;
		case 2:
			text = "voice " + meta.getContent().size() + " bytes";
			break;
		case 3:
		case 4:
		case 5:
		case 18:
			text = "file " + meta.getContent().toStringUtf8();
			break;
		default:
			text = "type " + type;
		}
		return "id=" + meta.getId() + " " + text;
	}

	private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss.SSS");

	static void log(String text) {
		String time;
		synchronized (TIME) {
			time = TIME.format(new Date());
		}
		System.out.println(time + " [stub] " + text);
	}

	private static java.util.concurrent.ThreadFactory daemon(String name) {
		return r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		};
	}
}
