/*
 * Stand-in for the chat server's HTTP services: the api host (OAuth token, groups, group users,
 * group applications, rooms, blacklist), the hmbox history host and the push subscription host,
 * all served by one handler. Parameters come from the query string, an urlencoded form or a
 * multipart body. Replies are {"code":200,"result":...} with ids as strings; errors use a
 * non-200 HTTP status.
 */
package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.zalvilix.wchat.protocol.WChatMessage;

class HttpApi implements HttpHandler {

	/** An HTTP answer: status, content type and body. */
	static class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private final StubServer server;

	HttpApi(StubServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, Object> params = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			byte[] body = ex.getRequestBody().readAllBytes();
			String contentType = ex.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
				parseMultipart(body, contentType, params);
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			}
			String path = ex.getRequestURI().getPath();
			Reply reply;
			try {
				reply = call(ex.getRequestMethod(), path, params, ex.getRequestHeaders().getFirst("Authorization"));
			} catch (RuntimeException e) {
				e.printStackTrace(System.out);
				reply = error(500, e.toString());
			}
			StubServer.log("http " + ex.getRequestMethod() + " " + path + " -> " + reply.status
					+ (reply.status != 200 ? " " + new String(reply.body, StandardCharsets.UTF_8) : ""));
			ex.getResponseHeaders().set("Content-Type", reply.type);
			ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			if (reply.body.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(reply.body);
				}
			}
		} finally {
			ex.close();
		}
	}

	/** Serves one call; also used by the gateway for the 388 app proxy. */
	Reply call(String method, String path, Map<String, Object> params, String authorization) {
		if ("/app/token".equals(path)) {
			return appToken(params);
		}
		String uid = identify(authorization, params);
		if (uid == null) {
			return error(401, "unknown or missing token");
		}
		switch (path) {
		case "/getHistoryMessage":
			return history(uid, params);
		case "/group/create":
			return groupCreate(uid, params);
		case "/push/ios/subscribe/show":
		case "/push/ios/subscribe/create":
			return push(uid, path.endsWith("create"), params);
		case "/graph/blacklist":
		case "/graph/blacklist/add":
		case "/graph/blacklist/delete":
			return blacklist(uid, path, params);
		default:
		}
		synchronized (server) {
			switch (path) {
			case "/groupapply/add_to_topic":
			case "/group/chat/room/login":
			case "/group/studio/room/login":
				return enterRoom(uid, params);
			case "/group/list":
				return groupList(uid, params);
			default:
			}
			StubServer.Group g = server.groups.get(StubServer.plainGid(str(params, "gid", "")));
			if (g == null) {
				return error(404, "unknown gid " + str(params, "gid", ""));
			}
			switch (path) {
			case "/group/del":
				server.groups.remove(g.gid);
				StubServer.log((g.cat1 == 3 ? "room " : "group ") + g.gid + " deleted by " + uid);
				return ok(new JSONObject().put("gid", g.gid));
			case "/group/show":
				return ok(g.toJson());
			case "/group/update_basic":
				if (params.containsKey("name")) {
					g.name = str(params, "name", "");
				}
				if (params.containsKey("intra")) {
					g.intra = str(params, "intra", "");
				}
				if (params.containsKey("cat1")) {
					g.cat1 = num(params, "cat1", g.cat1);
				}
				return ok(g.toJson());
			case "/groupuser/add":
				g.members.addAll(Gateway.list(str(params, "uids", "")));
				StubServer.log("group " + g.gid + " members now " + g.members);
				return ok(g.toJson());
			case "/groupuser/del_batch":
				g.members.removeAll(Gateway.list(str(params, "uids", "")));
				StubServer.log("group " + g.gid + " members now " + g.members);
				return ok(g.toJson());
			case "/groupuser/del":
				g.members.remove(str(params, "uid", uid));
				StubServer.log("group " + g.gid + " members now " + g.members);
				return ok(g.toJson());
			case "/groupuser/list":
			case "/groupuser/get_chat_room_user_list": {
				JSONArray users = new JSONArray();
				for (String m : g.members) {
					users.put(new JSONObject().put("id", m).put("role", m.equals(g.owner) ? "owner" : "member"));
				}
				String key = "/groupuser/list".equals(path) ? "roles" : "users";
				return ok(new JSONObject().put("gid", g.gid).put(key, users).put("count", g.members.size()));
			}
			case "/groupuser/set_chat_gag": {
				boolean gag = Boolean.parseBoolean(str(params, "status", "true"));
				for (String u : Gateway.list(str(params, "uids", ""))) {
					if (gag) {
						g.gagged.add(u);
					} else {
						g.gagged.remove(u);
					}
				}
				StubServer.log("gagged in " + g.gid + ": " + g.gagged);
				return ok(g.toJson());
			}
			case "/groupapply/add":
				g.members.add(uid);
				StubServer.log(uid + " joined group " + g.gid);
				return ok(g.toJson());
			case "/group/chat/room/quit":
			case "/group/studio/room/quit":
				g.members.remove(uid);
				StubServer.log(uid + " left room " + g.gid + " (" + g.members.size() + " members)");
				return ok(new JSONObject().put("gid", g.gid).put("count", g.members.size()));
			default:
				return error(404, "unknown path " + path);
			}
		}
	}

	/**
	 * The caller: "MAuth token", "Bearer accessToken" ("Bearer null" means the thirdUid
	 * parameter), a bare token, or a token parameter "MAuth token".
	 */
	private String identify(String authorization, Map<String, Object> params) {
		String uid = null;
		if (authorization != null) {
			String auth = authorization.trim();
			if (auth.startsWith("MAuth ")) {
				uid = server.uidOfToken(auth.substring(6).trim());
			} else if (auth.startsWith("Bearer ")) {
				String token = auth.substring(7).trim();
				uid = server.uidOfToken(token);
				String third = str(params, "thirdUid", "");
				if (uid == null && "null".equals(token) && StubServer.validId(third)) {
					uid = third;
				}
			} else {
				uid = server.uidOfToken(auth);
			}
		}
		if (uid == null) {
			String token = str(params, "token", "").trim();
			if (token.startsWith("MAuth ")) {
				token = token.substring(6).trim();
			}
			uid = server.uidOfToken(token);
		}
		return uid;
	}

	private Reply appToken(Map<String, Object> params) {
		String udid = str(params, "udid", "");
		if (udid.isEmpty()) {
			return error(400, "udid missing");
		}
		String uid = server.udidUser(str(params, "client_id", ""), udid);
		JSONObject result = new JSONObject().put("access_token", server.newToken(uid))
				.put("refresh_token", server.newToken(uid)).put("uid", Integer.parseInt(uid));
		return ok(result);
	}

	private Reply history(String uid, Map<String, Object> params) {
		String type = str(params, "type", "single");
		String tId = str(params, "tId", "");
		String uId = str(params, "uId", uid);
		String key = "single".equals(type) ? StubServer.pairKey(uId, tId) : StubServer.plainGid(tId);
		int count = Math.max(1, Math.min(num(params, "num", 20), 1000));
		long timestamp = 0;
		try {
			timestamp = Long.parseLong(str(params, "timestamp", "0").trim());
		} catch (NumberFormatException e) {
		}
		List<WChatMessage.Meta> metas = server.historyPage(key, timestamp, count);
		StubServer.log("history " + type + " " + key + " before " + timestamp + ": " + metas.size() + " metas");
		byte[] body = WChatMessage.MetaSet.newBuilder().addAllMeta(metas).build().toByteArray();
		return new Reply(200, "application/x-protobuf", body);
	}

	private Reply groupCreate(String uid, Map<String, Object> params) {
		StubServer.Group g;
		synchronized (server) {
			g = server.newGroup(uid);
			g.name = str(params, "name", "");
			g.intra = str(params, "intra", "");
			g.cat1 = num(params, "cat1", 0);
			g.cat2 = num(params, "cat2", 0);
		}
		StubServer.log((g.cat1 == 3 ? "room" : "group") + " created gid=" + g.gid + " name=" + g.name + " by " + uid);
		// The client parses result as a string holding the JSON object.
		JSONObject info = new JSONObject().put("gid", g.gid).put("name", g.name).put("cat1", g.cat1).put("owner", uid);
		return ok(info.toString());
	}

	private Reply enterRoom(String uid, Map<String, Object> params) {
		String gid = StubServer.plainGid(str(params, "gid", ""));
		if (!StubServer.validId(gid)) {
			return error(400, "bad gid " + gid);
		}
		StubServer.Group g = server.groups.get(gid);
		if (g == null) {
			g = server.newRoom(gid, uid);
		}
		g.members.add(uid);
		StubServer.log(uid + " entered room " + gid + " (" + g.members.size() + " members)");
		return ok(new JSONObject().put("gid", gid).put("count", g.members.size()));
	}

	private Reply groupList(String uid, Map<String, Object> params) {
		String who = str(params, "uid", uid);
		int cat1 = num(params, "cat1", 0);
		int cat2 = num(params, "cat2", 0);
		JSONArray list = new JSONArray();
		for (StubServer.Group g : server.groups.values()) {
			if (g.members.contains(who) && (cat1 == 0 || g.cat1 == cat1) && (cat2 == 0 || g.cat2 == cat2)) {
				list.put(g.toJson());
			}
		}
		return ok(new JSONObject().put("groups", list).put("count", list.length()));
	}

	private Reply blacklist(String uid, String path, Map<String, Object> params) {
		synchronized (server) {
			Set<String> black = server.blacklists.computeIfAbsent(uid, k -> new HashSet<>());
			String other = str(params, "uid", "");
			if (path.endsWith("/add")) {
				if (!StubServer.validId(other)) {
					return error(400, "bad uid " + other);
				}
				black.add(other);
				StubServer.log(uid + " blacklisted " + other);
			} else if (path.endsWith("/delete")) {
				black.remove(other);
				StubServer.log(uid + " removed " + other + " from its blacklist");
			}
			int count = num(params, "count", 1000);
			JSONArray users = new JSONArray();
			for (String u : black) {
				if (users.length() < count) {
					users.put(new JSONObject().put("id", u));
				}
			}
			return ok(new JSONObject().put("users", users).put("count", users.length()));
		}
	}

	private Reply push(String uid, boolean create, Map<String, Object> params) {
		String user = str(params, "user_id", uid);
		synchronized (server) {
			if (create) {
				String deviceToken = str(params, "device_token", "");
				if (deviceToken.isEmpty()) {
					server.pushSubscriptions.remove(user);
					StubServer.log("push subscription of " + user + " cancelled");
				} else {
					JSONObject sub = new JSONObject().put("user_id", user).put("data_type", str(params, "data_type", ""))
							.put("device_token", deviceToken).put("start_time", str(params, "start_time", ""))
							.put("end_time", str(params, "end_time", ""));
					server.pushSubscriptions.put(user, sub);
					StubServer.log("push subscription of " + user + ": " + sub);
				}
			}
			JSONObject sub = server.pushSubscriptions.get(user);
			return ok(sub != null ? sub : new JSONObject().put("user_id", user));
		}
	}

	/************************************ replies and parameters ************************************/

	static Reply ok(Object result) {
		return json(200, new JSONObject().put("code", 200).put("result", result));
	}

	static Reply error(int status, String message) {
		return json(status, new JSONObject().put("code", status).put("error", message));
	}

	private static Reply json(int status, JSONObject o) {
		return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String str(Map<String, Object> params, String key, String def) {
		Object v = params.get(key);
		if (v instanceof byte[]) {
			return new String((byte[]) v, StandardCharsets.UTF_8);
		}
		return v != null ? v.toString() : def;
	}

	private static int num(Map<String, Object> params, String key, int def) {
		try {
			return Integer.parseInt(str(params, key, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Adds "a=1&b=2" (URL-encoded) to params. */
	static void parseForm(String form, Map<String, Object> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(key), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
	private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");

	/** Adds the parts of a multipart/form-data body: file parts as byte[], others as strings. */
	static void parseMultipart(byte[] body, String contentType, Map<String, Object> params) {
		Matcher b = BOUNDARY.matcher(contentType);
		if (!b.find()) {
			return;
		}
		byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, headerEnd, start);
			if (headersEnd >= 0 && headersEnd < next) {
				String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
				Matcher name = NAME.matcher(headers);
				if (name.find()) {
					byte[] value = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
					boolean file = headers.toLowerCase().contains("filename=");
					params.put(name.group(1), file ? value : new String(value, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
