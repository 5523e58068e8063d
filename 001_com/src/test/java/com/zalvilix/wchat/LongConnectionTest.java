/*
 * Drives logged-in WeimiInstance objects over the long connection against the server started by
 * StubFixture, and checks the notices that come back. Each test logs users in with
 * StubFixture.login and calls a send, file, group, conference or session method. It then blocks in
 * await until a notice of the expected NoticeType that also passes a predicate appears. Receipts,
 * conference replies and HTTP callbacks are read through small helpers built on await, and
 * httpStatus asks the server directly whether a session token is still accepted. Several tests
 * call StubFixture.clearNotices before a step so that an earlier notice of the same kind is not
 * taken for the one awaited next.
 */
package com.zalvilix.wchat;

import static org.junit.jupiter.api.Assertions.*;

import com.zalvilix.wchat.message.AudioMessage;
import com.zalvilix.wchat.message.ConvType;
import com.zalvilix.wchat.message.FileMessage;
import com.zalvilix.wchat.message.HistoryMessage;
import com.zalvilix.wchat.message.NetworkType;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.SendBackMessage;
import com.zalvilix.wchat.message.TextMessage;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protocol.MetaMessageType;
import com.zalvilix.wchat.util.HttpCallback;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import matrix.sdk.util.Context;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import test.StubFixture;

/** The long-connection calls of WChatApi through WeimiInstance against the stand-in server. */
class LongConnectionTest {

	/**
	 * Wraps StubFixture.awaitNotice so that a notice counts only if its type equals type and match
	 * also accepts it. A null result fails the test with a message naming the type.
	 */
	static WeimiNotice await(NoticeType type, Predicate<WeimiNotice> match) throws InterruptedException {
		WeimiNotice n = StubFixture.awaitNotice(x -> x.getNoticeType() == type && match.test(x));
		assertNotNull(n, "no " + type + " notice");
		return n;
	}

	/**
	 * Waits for the sendback notice whose withtag is the tag given to the send. It checks that the
	 * receipt's server message id is all digits and its send-back time is positive, then returns
	 * the id.
	 */
	static String serverIdOfReceipt(String tag) throws InterruptedException {
		SendBackMessage s = (SendBackMessage) await(NoticeType.sendback, n -> tag.equals(n.getWithtag())).getObject();
		assertTrue(s.serverMsgId.matches("\\d+") && s.sendbacktime > 0, "receipt of " + tag);
		return s.serverMsgId;
	}

	/**
	 * Conference notices carry a JSON string, so each notice is parsed for the predicate and the
	 * matching one is parsed again for the caller.
	 */
	static JSONObject conference(Predicate<JSONObject> match) throws InterruptedException {
		WeimiNotice n = await(NoticeType.conferenceResources, x -> match.test(new JSONObject((String) x.getObject())));
		return new JSONObject((String) n.getObject());
	}

	/**
	 * Turns a callback-style call into a blocking one. onResponse completes the future with the
	 * response text, onError completes it with the exception, which f.get rethrows wrapped in an
	 * ExecutionException, and history replies are ignored. If neither callback arrives within 10
	 * seconds, f.get throws a TimeoutException.
	 */
	static String httpResult(java.util.function.Consumer<HttpCallback> call) throws Exception {
		CompletableFuture<String> f = new CompletableFuture<>();
		call.accept(new HttpCallback() {
			public void onResponse(String s) { f.complete(s); }
			public void onResponseHistory(List<HistoryMessage> l) { }
			public void onError(Exception e) { f.completeExceptionally(e); }
		});
		return f.get(10, TimeUnit.SECONDS);
	}

	@Test
	void messagesOfEveryKindArriveAsTheirNoticeWithReceipts() throws Exception {
		WeimiInstance a = StubFixture.login("lcmA", "p");
		StubFixture.login("lcmB", "p");
		// Padding bytes sent with the plain text; they are checked below to arrive unchanged in
		// the TextMessage's padding field.
		byte[] pad = "{\"sn\":1}".getBytes();
		a.sendText("lcm1", "lcmB", "plain", ConvType.single, pad, 10);
		a.sendCustomText("lcm2", "lcmB", "custom", ConvType.single, null, 10);
		a.sendTextExt("lcm3", "lcmB", "ext", ConvType.single, null, 10);
		a.sendMixedText("lcm4", "lcmB", "{\"mixed\":1}", ConvType.single, null, 10);
		a.sendVoice("lcm5", "lcmB", new byte[] { 1, 2, 3 }, ConvType.single, null, 10);
		// Two continuation pieces of span span7, sent with sequence 0 and then with the last flag
		// true; the receiver is expected to see sequence 0 and then -1.
		a.sendVoiceContinue("lcm6", "lcmB", "span7", 0, false, new byte[] { 4 }, ConvType.single, null, 10);
		a.sendVoiceContinue("lcm7", "lcmB", "span7", 1, true, new byte[] { 5 }, ConvType.single, null, 10);

		// Pairs of expected text and the NoticeType name it should arrive under: the mixed text
		// comes as mixedtextmessage and the other three as textmessage.
		String[][] texts = { { "plain", "textmessage" }, { "custom", "textmessage" }, { "ext", "textmessage" },
				{ "{\"mixed\":1}", "mixedtextmessage" } };
		for (String[] t : texts) {
			// The instanceof check keeps the cast from throwing on a notice of that type whose
			// object is of another class.
			TextMessage m = (TextMessage) await(NoticeType.valueOf(t[1]),
					n -> n.getObject() instanceof TextMessage && t[0].equals(((TextMessage) n.getObject()).text)).getObject();
			assertEquals("lcmA", m.fromuid);
			assertEquals("lcmB", m.touid);
		}
		assertArrayEquals(pad, ((TextMessage) await(NoticeType.textmessage,
				n -> "plain".equals(((TextMessage) n.getObject()).text)).getObject()).padding);
		// a voice alone is a span of its own; the last voice of a span has sequence -1
		assertEquals(-1, audioFrom("lcmA", new byte[] { 1, 2, 3 }).spanSequenceNo);
		AudioMessage first = audioFrom("lcmA", new byte[] { 4 }), last = audioFrom("lcmA", new byte[] { 5 });
		assertEquals("span7 0 span7 -1", first.spanId + " " + first.spanSequenceNo + " " + last.spanId + " " + last.spanSequenceNo);
		// Each of the seven sends, lcm1 to lcm7, must also produce its own receipt with a numeric
		// server id.
		for (int i = 1; i <= 7; i++) {
			serverIdOfReceipt("lcm" + i);
		}
	}

	@Test
	void aSendInterruptedWhileQueuedGoesOutWithTheNextSend() throws Exception {
		WeimiInstance a = StubFixture.login("lciA", "p");
		StubFixture.login("lciB", "p");
		// With the interrupt flag set, the send fails with status 608. The test still expects that
		// first text to reach lciB once the next send goes out.
		Thread.currentThread().interrupt();
		assertEquals(608, assertThrows(WChatException.class,
				() -> a.sendText("lci1", "lciB", "first", ConvType.single, null, 10)).getStatusCode());
		a.sendText("lci2", "lciB", "second", ConvType.single, null, 10);
		for (String text : new String[] { "first", "second" }) {
			await(NoticeType.textmessage, n -> text.equals(((TextMessage) n.getObject()).text)
					&& "lciA".equals(((TextMessage) n.getObject()).fromuid));
		}
	}

	static AudioMessage audioFrom(String from, byte[] data) throws InterruptedException {
		return (AudioMessage) await(NoticeType.audiomessage, n -> from.equals(((AudioMessage) n.getObject()).fromuid)
				&& Arrays.equals(data, ((AudioMessage) n.getObject()).audioData)).getObject();
	}

	@Test
	void fileIsSentForwardedAndDownloaded() throws Exception {
		WeimiInstance a = StubFixture.login("lcfA", "p");
		StubFixture.login("lcfB", "p");
		WeimiInstance c = StubFixture.login("lcfC", "p");
		byte[] data = new byte[120000];
		// Seed 7 makes the 120000 bytes the same on every run; they are compared byte for byte
		// after the download.
		new Random(7).nextBytes(data);
		Path dir = Files.createTempDirectory("lcf");
		Path src = Files.write(dir.resolve("src.bin"), data);

		assertEquals(3, a.sendFile("lcf1", "lcfB", src.toString(), "pic.bin", MetaMessageType.file, null,
				ConvType.single, null, null, 10));
		// The test expects the file id to be the sender, the receiver and the tag joined by
		// hyphens.
		String fileId = "lcfA-lcfB-lcf1";
		WeimiNotice done = await(NoticeType.sendfile, n -> fileId.equals(n.getFileId()));
		// Once the upload is done, the sendfile notice holds an empty list; for a file the server
		// lacks, the last test shows it holding slice 1 instead.
		assertEquals(List.of(), done.getObject());
		serverIdOfReceipt("lcf1");
		FileMessage atB = (FileMessage) await(NoticeType.filemessage,
				n -> fileId.equals(((FileMessage) n.getObject()).fileId) && "lcfB".equals(((FileMessage) n.getObject()).touid)).getObject();
		assertEquals(120000, atB.fileLength);
		assertEquals("pic.bin", atB.filename);

		// Forwarding reuses fileId with the known length 120000 instead of uploading the file
		// again.
		a.forwardFile("lcf2", "lcfC", fileId, "pic.bin", MetaMessageType.file, ConvType.single, null, null,
				120000, 0, 10);
		serverIdOfReceipt("lcf2");
		FileMessage atC = (FileMessage) await(NoticeType.filemessage,
				n -> fileId.equals(((FileMessage) n.getObject()).fileId) && "lcfC".equals(((FileMessage) n.getObject()).touid)).getObject();

		Path all = dir.resolve("all.bin");
		c.downloadAllFile(atC.fileId, all.toString(), 10);
		await(NoticeType.downloadfile, n -> fileId.equals(n.getWithtag()));
		assertArrayEquals(data, Files.readAllBytes(all));

		Path part = dir.resolve("part.bin");
		// Clears notices so the progress notice awaited next comes from this partial download
		// rather than from the full one.
		StubFixture.clearNotices();
		// Asks for piece 3 only, using the piece size from the file message. Progress must list 3
		// as received, and bytes 102400 to the end (the last 17600) must match the source.
		c.downloadFile(atC.fileId, part.toString(), atC.fileLength, new int[] { 3 }, atC.pieceSize, 10);
		FileMessage progress = (FileMessage) await(NoticeType.downloadfileprogress,
				n -> fileId.equals(n.getWithtag())).getObject();
		assertEquals(List.of(3), progress.hasReveive);
		byte[] got = Files.readAllBytes(part);
		assertArrayEquals(Arrays.copyOfRange(data, 102400, 120000), Arrays.copyOfRange(got, 102400, got.length));
	}

	@Test
	void noticeMessageReachesItsTarget() throws Exception {
		WeimiInstance a = StubFixture.login("lcnA", "p");
		StubFixture.login("lcnB", "p");
		// The notice reaches lcnB as JSON carrying from, to and the numeric type passed here.
		a.sendNoticeMessage("lcnB", 3, "knock");
		JSONObject n = new JSONObject((String) await(NoticeType.notice,
				x -> ((String) x.getObject()).contains("knock")).getObject());
		assertEquals("lcnA", n.getString("from"));
		assertEquals("lcnB", n.getString("to"));
		assertEquals(3, n.getInt("type"));
	}

	@Test
	void contactsAndAppProxyOverTheLongConnection() throws Exception {
		WeimiInstance a = StubFixture.login("lccA", "p");
		// Contacts are uploaded as a JSON array string, and the contact notice tagged lcc1 must
		// carry a JSON reply with code 200.
		a.uploadContact("[\"13800000000\"]", "lcc1", 10);
		assertEquals(200, new JSONObject((String) await(NoticeType.contact, n -> "lcc1".equals(n.getWithtag())).getObject()).getInt("code"));

		a.setIsShort();
		a.commonInterface("/group/create", "name=lccroom&cat1=0", RequestType.POST, ServerType.weimiPlatform, null, null, "lcc2", 10);
		JSONObject created = new JSONObject((String) await(NoticeType.weibo, n -> "lcc2".equals(n.getWithtag())).getObject());
		// The create reply holds result as a JSON string that must be parsed again, while the show
		// reply holds result as an object.
		String gid = new JSONObject(created.getString("result")).getString("gid");
		a.commonInterface("/group/show", "gid=" + gid, RequestType.GET, ServerType.weimiPlatform, null, null, "lcc3", 10);
		JSONObject shown = new JSONObject((String) await(NoticeType.weibo, n -> "lcc3".equals(n.getWithtag())).getObject());
		assertEquals("lccroom", shown.getJSONObject("result").getString("name"));
	}

	@Test
	void shieldedGroupIsSyncedOnlyOnRequest() throws Exception {
		WeimiInstance a = StubFixture.login("lcsA", "p");
		WeimiInstance b = StubFixture.login("lcsB", "p");
		String gid = httpResult(cb -> a.shortGroupCreate(cb, 5000));
		httpResult(cb -> a.shortGroupuserAdd(Long.parseLong(gid), "lcsB", cb, 5000));
		Predicate<WeimiNotice> quiet = n -> n.getObject() instanceof TextMessage && "quiet".equals(((TextMessage) n.getObject()).text);

		// While lcsB has the group shielded, a group text brings only a recvShieldNum notice, and
		// absent confirms over half a second that the text itself did not come.
		b.enterShieldGroup(gid);
		a.sendText("lcs1", gid, "quiet", ConvType.group, null, 10);
		serverIdOfReceipt("lcs1");
		await(NoticeType.recvShieldNum, n -> true);
		assertTrue(absent(quiet, 500));
		// Syncing pulls the held message; its withtag is G$, the group id, $ and 1.
		b.syncShieldMsg(gid, null);
		assertEquals("G$" + gid + "$1", await(NoticeType.textmessage, quiet).getWithtag());

		// After leaving the shielded group, the next group text is delivered directly.
		b.exitShieldGroup(gid);
		a.sendText("lcs2", gid, "loud", ConvType.group, null, 10);
		await(NoticeType.textmessage, n -> "loud".equals(((TextMessage) n.getObject()).text));
	}

	/** True if no notice matching p has come after waiting millis. */
	static boolean absent(Predicate<WeimiNotice> p, long millis) throws InterruptedException {
		Thread.sleep(millis);
		// After the wait, a marker is posted to the client notice channel; the result is true only
		// when awaitNotice returns the marker rather than a notice accepted by p.
		WeimiNotice marker = new WeimiNotice(NoticeType.logging, "marker", "");
		com.zalvilix.wchat.message.NotifyCenter.clientNotifyChannel.add(marker);
		return StubFixture.awaitNotice(p.or(n -> n == marker)) == marker;
	}

	@Test
	void conferenceCallsAreAnsweredAndSeenByTheUsersTheyName() throws Exception {
		WeimiInstance a = StubFixture.login("lckA", "p");
		StubFixture.login("lckB", "p");
		// Each conference call is answered by a conferenceResources notice with its own cmd value:
		// 1 after the room request, 2 for the invite, 5, 6 and 4 after mute, unmute and kick, and
		// 7 for the roommate list.
		a.conferenceRequestRoom("lckG");
		JSONObject room = conference(j -> j.getInt("cmd") == 1 && "lckG".equals(j.optString("groupid"))).getJSONObject("room");
		String id = room.getString("id");
		// The invite passes on the room id and key returned for the request, and the invite notice
		// must name the same room id.
		a.conferenceInviteUsers(List.of("lckB"), "lckG", id, room.getString("key"));
		JSONObject invite = conference(j -> j.getInt("cmd") == 2 && "lckA".equals(j.optString("from")) && "lckG".equals(j.optString("groupid")));
		assertEquals(id, invite.getJSONObject("room").getString("id"));

		a.conferenceMute(List.of("lckB"), id);
		conference(j -> j.getInt("cmd") == 5 && id.equals(j.optString("room")));
		// The member list gives each uid with its muted flag; after the kick, only lckA remains.
		assertEquals("[{\"uid\":\"lckA\",\"muted\":false},{\"uid\":\"lckB\",\"muted\":true}]", roommates(a, id));
		a.conferenceUnmute(List.of("lckB"), id);
		conference(j -> j.getInt("cmd") == 6 && id.equals(j.optString("room")));
		assertEquals("[{\"uid\":\"lckA\",\"muted\":false},{\"uid\":\"lckB\",\"muted\":false}]", roommates(a, id));
		a.conferenceKick(List.of("lckB"), id);
		conference(j -> j.getInt("cmd") == 4 && "lckA".equals(j.optString("from")) && id.equals(j.optString("room")));
		assertEquals("[{\"uid\":\"lckA\",\"muted\":false}]", roommates(a, id));
	}

	static String roommates(WeimiInstance w, String id) throws InterruptedException {
		// Clears notices first so the cmd 7 list awaited is the answer to this request and not an
		// older list for the same room.
		StubFixture.clearNotices();
		w.conferenceRoommateList(id, "lckG");
		return conference(j -> j.getInt("cmd") == 7 && id.equals(j.optString("room"))).getJSONArray("members").toString();
	}

	@Test
	void registerAppAndTestRegisterAppLogInByDevice() throws Exception {
		StubFixture.server();
		WeimiInstance w = new WeimiInstance();
		assertTrue(w.registerApp(Context.getApplicationContext(), "lcpkg1", "cid", "secret", 30).success);
		assertTrue(w.getUID().matches("\\d+"));
		// Pointing the test addresses at the same server lets testRegisterApp register a second
		// device there, and its uid must differ from the first one.
		WeimiInfo.testServerIpLong = WeimiInfo.serverIpLong;
		WeimiInfo.testServerIpShort = WeimiInfo.serverIpShort;
		WeimiInstance t = new WeimiInstance();
		assertTrue(t.testRegisterApp(Context.getApplicationContext(), "lcpkg2", "cid", "secret", 30).success);
		assertTrue(t.getUID().matches("\\d+"));
		assertNotEquals(w.getUID(), t.getUID());
		// the device user is online: a notice reaches it
		t.sendNoticeMessage(w.getUID(), 1, "lcdevice");
		await(NoticeType.notice, n -> ((String) n.getObject()).contains("lcdevice"));
	}

	static int httpStatus(String mtoken) throws Exception {
		// A plain HTTP GET with the token as Authorization; the status shows whether the server
		// still accepts the token, 200 while the session is live and 401 once logout has reached
		// the server.
		HttpRequest r = HttpRequest.newBuilder(URI.create(WeimiInfo.serverIpShort + "/graph/blacklist?count=1"))
				.header("Authorization", mtoken).build();
		return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	@Test
	void sessionTokenActiveAndLogout() throws Exception {
		WeimiInstance a = StubFixture.login("lcxA", "p");
		String mtoken = a.getMtoken();
		assertEquals(200, httpStatus(mtoken));
		assertEquals("lcxA", a.getUID());
		assertEquals("4.0.0-1.0.0-lcxA-Android_MediaDemo-textChannel", a.getXWVersionInfo());
		assertEquals(NetworkType.WIFI, a.getNetworkType());
		// An instance that never connected reports NONE.
		assertEquals(NetworkType.NONE, WeimiInstance.getInstance("lcxNotConnected").getNetworkType());
		// the server's time, in seconds like the local clock's
		assertTrue(Math.abs(a.currentSystemTime() - System.currentTimeMillis() / 1000) <= 2, "" + a.currentSystemTime());
		a.active();
		// active is answered by a logging notice whose text is active code=200.
		await(NoticeType.logging, n -> "active code=200".equals(n.getObject()));

		assertTrue(a.logout());
		// The server may reject the token only a little after logout returns, so the status is
		// polled every 50 ms for at most 5 seconds before the final check.
		long end = System.currentTimeMillis() + 5000;
		while (httpStatus(mtoken) != 401 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(401, httpStatus(mtoken));
		// After logout, the instance itself refuses to give out a token and throws with 605.
		assertEquals(605, assertThrows(WChatException.class, a::getMtoken).getStatusCode());
	}

	@Test
	void code901MakesTheClientLogInAgainWithItsToken() throws Exception {
		WeimiInstance a = StubFixture.login("lc9A", "p");
		String before = a.getMtoken();
		StubFixture.clearNotices();
		// emitCode has the server push code 901 to lc9A, after which the client is expected to
		// post reconnected and log in again with a new token the server accepts.
		assertTrue(StubFixture.server().emitCode("lc9A", 901));
		await(NoticeType.reconnected, n -> true);
		// Polls up to 100 times at 20 ms, about 2 seconds, for the token to change.
		for (int i = 0; i < 100 && before.equals(a.getMtoken()); i++) {
			Thread.sleep(20); // the token is taken just after the notice
		}
		assertNotEquals(before, a.getMtoken());
		assertEquals(200, httpStatus(a.getMtoken()));
	}

	@Test
	void codes902And903EndTheSession() throws Exception {
		for (int code : new int[] { 902, 903 }) {
			WeimiInstance a = StubFixture.login("lcL" + code, "p");
			StubFixture.clearNotices();
			assertTrue(StubFixture.server().emitCode("lcL" + code, code));
			// Both codes must end with an authLapse notice with no object, after which sends are
			// refused with 605, as a call before login is.
			await(NoticeType.authLapse, n -> n.getObject() == null);
			assertEquals(605, assertThrows(WChatException.class,
					() -> a.sendText("lcL" + code, "bob", "x", ConvType.single, null, 10)).getStatusCode());
		}
	}

	@Test
	void callBeforeLoginIsRefused() throws Exception {
		WeimiInstance w = StubFixture.instance("lceX");
		assertEquals(605, assertThrows(WChatException.class,
				() -> w.sendText("lce0", "bob", "x", ConvType.single, null, 10)).getStatusCode());
	}

	@Test
	void messageOverTheLengthLimitIsRefused() throws Exception {
		WeimiInstance a = StubFixture.login("lceL", "p");
		// A text of 51200 characters is refused with 611, the same code InputLengthCheck gives
		// when lengths exceed 50*1024.
		String text = "x".repeat(50 * 1024);
		assertEquals(611, assertThrows(WChatException.class,
				() -> a.sendText("lce1", "bob", text, ConvType.single, null, 10)).getStatusCode());
	}

	@Test
	void forwardOfAnUnknownFileId() throws Exception {
		WeimiInstance a = StubFixture.login("lceA", "p");
		WeimiInstance b = StubFixture.login("lceB", "p");
		String fileId = "lceA-lceB-nofile";
		// Forwarding an id that was never uploaded still reaches lceB as a file message; only the
		// download fails, with an exception notice tagged with the file id and status 404.
		a.forwardFile("lce2", "lceB", fileId, "none.bin", MetaMessageType.file, ConvType.single, null, null, 10, 0, 10);
		await(NoticeType.filemessage, n -> fileId.equals(((FileMessage) n.getObject()).fileId));
		b.downloadAllFile(fileId, Files.createTempFile("lce", ".bin").toString(), 10);
		WeimiNotice e = await(NoticeType.exception, n -> fileId.equals(n.getWithtag()));
		assertEquals(404, ((WChatException) e.getObject()).getStatusCode());
		// the stand-in tells the sender that it holds none of the file's slices
		assertEquals(List.of(1), await(NoticeType.sendfile, n -> fileId.equals(n.getFileId())).getObject());
	}

	@Test
	void frontReceiveMsgEndsTheLocalSessionAndKeepsTheToken() throws Exception {
		WeimiInstance a = StubFixture.login("lcfrA", "p");
		String mtoken = a.getMtoken();
		// frontReceiveMsg ends the session locally, so getMtoken throws 605, while the server
		// still answers 200 to the old token after 300 ms.
		assertTrue(a.frontReceiveMsg());
		assertEquals(605, assertThrows(WChatException.class, a::getMtoken).getStatusCode());
		Thread.sleep(300);
		assertEquals(200, httpStatus(mtoken));
	}

	@Test
	void resetPasswordThenANewLogin() throws Exception {
		WeimiInstance a = StubFixture.login("lcrpA", "old");
		a.resetPassword("lcrpA", "new");
		assertEquals(200, httpStatus(a.getMtoken()));
		// the password is the stand-in's: the reset is local, so the new one is refused there
		WeimiInstance b = StubFixture.instance("lcrpA");
		assertEquals(609, assertThrows(WChatException.class, () -> b.authUser("lcrpA", "new", false, 5)).getStatusCode());
		// The old password still logs lcrpA in.
		assertEquals("lcrpA", StubFixture.login("lcrpA", "old").getUID());
	}
}
