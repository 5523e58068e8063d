/*
 * Drives each console job through testClient's IMClient objects against the StubServer that
 * StubFixture starts once for the whole run. Every test makes its own users and room through
 * fresh(), so the shared server and the shared notice list never mix up tests. Results are
 * observed four ways: lines written to a receiver's logger (lines/count), notices drained by
 * StubFixture (notice/awaitNotice), the server's HTTP answers (http/members), and, for history,
 * captured System.out. waitFor polls each of these, because delivery happens on SDK threads.
 * testClient's static fields are shared state, so setUp resets the ones that tests change.
 */
package test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zalvilix.wchat.WeimiInfo;
import com.zalvilix.wchat.message.AudioMessage;
import com.zalvilix.wchat.message.ConvType;
import com.zalvilix.wchat.message.FileMessage;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.TextMessage;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;

import test.testClient.IMClient;

/** Each console job through testClient's own classes, against the stand-in server. */
class ConsoleJobsTest {

	/**
	 * Appended by fresh() so that two names made in the same millisecond still differ.
	 */
	private static final AtomicInteger seq = new AtomicInteger();

	@BeforeEach
	void setUp() throws Exception {
		// The server is created only on the first call, but every call points WeimiInfo back at
		// it.
		StubFixture.server();
		// Tests such as loginByToken and createroomAndSetroom change these statics, so they are
		// reset before each test to keep tests independent of order.
		testClient.clients.clear();
		testClient.authType = "Basic";
		testClient.testRoomId = fresh("r");
		testClient.hmId = testClient.testRoomId;
		testClient.hmboxTimeLine = 0;
	}

	/**
	 * Example: prefix "u", clock 1234567890123, counter 7 gives 1234567890123 % 100000000 =
	 * 67890123, so "u67890123x7".
	 */
	static String fresh(String prefix) {
		return prefix + (System.currentTimeMillis() % 100000000) + "x" + seq.incrementAndGet();
	}

	/** A client logged in as the console logs in an [account] entry. */
	static IMClient user() {
		// The same fresh name serves as both constructor arguments and as the login name, so no
		// two tests log in as the same user.
		String name = fresh("u");
		IMClient c = new IMClient(name, name);
		// Fails the test at once if login is refused, rather than later with a null uid.
		assertTrue(c.reg(name, "pw"));
		return c;
	}

	/** The lines written from now on to the client's log, client.<uid>.log. */
	static List<String> lines(IMClient c) {
		// Synchronized because the logger publishes from SDK threads while the test thread reads
		// the list.
		List<String> lines = Collections.synchronizedList(new ArrayList<>());
		// Only records logged after this call are captured; each call adds one more handler to the
		// client's logger.
		c.log.addHandler(new Handler() {
			public void publish(LogRecord r) {
				lines.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		return lines;
	}

	static long count(List<String> lines, String part) {
		// A stream over a synchronizedList iterates it, and that must happen while holding the
		// list's lock.
		synchronized (lines) {
			return lines.stream().filter(l -> l.contains(part)).count();
		}
	}

	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Polls every 20 ms for up to 10 s. The final assert turns a timeout into a test failure
		// instead of a silent return.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(cond.getAsBoolean());
	}

	/** The stand-in's HTTP answer, as "status body", to a call made with the client's token. */
	static String http(IMClient c, String pathAndQuery) throws Exception {
		return http(c.getWeimiInstance().getManagerCenter().getToken(), pathAndQuery);
	}

	static String http(String token, String pathAndQuery) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(WeimiInfo.serverIpShort + pathAndQuery).openConnection();
		con.setRequestProperty("Authorization", "MAuth " + token);
		int status = con.getResponseCode();
		// HttpURLConnection throws from getInputStream on error statuses, so any non-200 body is
		// read from the error stream, giving strings such as "401 {...}".
		byte[] body = (status == 200 ? con.getInputStream() : con.getErrorStream()).readAllBytes();
		return status + " " + new String(body, StandardCharsets.UTF_8);
	}

	static String members(IMClient c, String room) throws Exception {
		return http(c, "/groupuser/get_chat_room_user_list?gid=" + room);
	}

	static WeimiNotice notice(NoticeType type, String from, String textPart) throws InterruptedException {
		// Scans every notice seen since the drain thread started, not just this test's; the fresh
		// uid in from keeps matches to this test. A non-null textPart casts to TextMessage, so
		// pass it only for notices that carry one.
		return StubFixture.awaitNotice(n -> n.getNoticeType() == type && n.getObject() instanceof com.zalvilix.wchat.message.MYMessage
				&& from.equals(((com.zalvilix.wchat.message.MYMessage) n.getObject()).fromuid)
				&& (textPart == null || ((TextMessage) n.getObject()).text.contains(textPart)));
	}

	/** Enters every client into the test room, as "enter" does, and waits until the server has them. */
	static void enterAll(IMClient... cs) throws Exception {
		// All clients enter first, then the test waits for each one. The uid is matched with its
		// quotes so that "u1x1" is not found inside "u1x12".
		for (IMClient c : cs) {
			c.enterRoom(testClient.testRoomId);
		}
		for (IMClient c : cs) {
			waitFor(() -> call(() -> members(cs[0], testClient.testRoomId)).contains("\"" + c.uid + "\""));
		}
	}

	interface Call {
		String run() throws Exception;
	}

	/**
	 * Turns a failed call into its exception text, so a lambda polled by waitFor cannot throw;
	 * that text simply fails the contains check and polling goes on.
	 */
	static String call(Call c) {
		try {
			return c.run();
		} catch (Exception e) {
			return e.toString();
		}
	}

	@Test
	void loginByUserAndPassword() throws Exception {
		IMClient first = user();
		// A second client logging in with the first one's name and password must get the same uid,
		// and its token must be accepted by the HTTP API.
		IMClient again = new IMClient("1", first.uid);
		assertTrue(again.reg(first.uid, "pw"));
		assertEquals(first.uid, again.uid);
		assertTrue(http(again, "/group/list").startsWith("200 "));
	}

	@Test
	void loginByToken() throws Exception {
		// Gets a token pair from /app/token with the udid grant. setDoOutput makes this a POST
		// with the form as its body.
		HttpURLConnection con = (HttpURLConnection) new URL(WeimiInfo.serverIpShort + "/app/token").openConnection();
		con.setDoOutput(true);
		con.getOutputStream().write(("grant_type=udid&client_id=" + testClient.clientIdDefault + "&udid=" + fresh("d")).getBytes());
		JSONObject result = new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("result");
		// Switched to WOAuth only around reg, so this client logs in with the token as user and
		// the refresh token as password.
		testClient.authType = "WOAuth";
		String token = result.getString("access_token");
		IMClient c = new IMClient("0", token);
		assertTrue(c.reg(token, result.getString("refresh_token")));
		testClient.authType = "Basic";
		assertEquals(String.valueOf(result.getInt("uid")), c.uid);
		List<String> got = lines(c);
		user().sendSingleMessage(c.uid, "to token user", null);
		waitFor(() -> count(got, "text=[to token user]") == 1);
	}

	@Test
	void loginByDevice() throws Exception {
		String udid = "device_test_" + fresh("");
		IMClient c = new IMClient("100", udid);
		// Device login: the udid passed to the constructor identifies the user, and the server
		// assigns a numeric uid.
		assertTrue(c.reg("100", "udid"));
		assertTrue(c.uid.matches("\\d+"), c.uid);
		List<String> got = lines(c);
		user().sendSingleMessage(c.uid, "to device user", null);
		waitFor(() -> count(got, "text=[to device user]") == 1);
	}

	@Test
	void send() throws Exception {
		IMClient a = user(), b = user();
		List<String> got = lines(b);
		a.sendSingleMessage(b.uid, "hello b", "{\"k\":1}");
		// The receiver's log line carries "sender-receiver " and the text, each exactly once.
		waitFor(() -> count(got, a.uid + "-" + b.uid + " ") == 1 && count(got, "text=[hello b]") == 1);
	}

	@Test
	void loopStartsAndStops() throws Exception {
		IMClient sender = user(), receiver = user();
		enterAll(sender, receiver);
		List<String> got = lines(receiver);
		// started before any client is in, it sends once one is
		testClient.runTestSend(50);
		Thread.sleep(150);
		testClient.clients.add(sender);
		waitFor(() -> count(got, " delay=") >= 3);
		// A second call with a running timer stops it and clears testClient.timer.
		testClient.runTestSend(50);
		assertNull(testClient.timer);
		// The log size staying the same across 300 ms shows that no send is still going on.
		Thread.sleep(300);
		int n = got.size();
		Thread.sleep(300);
		assertEquals(n, got.size());
		assertEquals(0, count(got, " error at "));
		// Each logged send carries the message id and a received delay pair.
		assertTrue(got.get(0).matches(".*测试内容 id=\\d+\\] delay=\\d+/\\d+"), got.get(0));
	}

	@Test
	void runsendToRoom() throws Exception {
		IMClient sender = user(), receiver = user();
		enterAll(sender, receiver);
		testClient.clients.add(sender);
		List<String> got = lines(receiver);
		// Three room messages with no pause. The count matches id=12, id=13 and id=14, and the
		// first and last lines show the X run growing from one to three.
		testClient.runTest(() -> testClient.runTestSend2(testClient.testRoomId, ConvType.room, 3, 0));
		waitFor(() -> count(got, "text=[id=1") == 3);
		assertTrue(got.get(0).contains("text=[id=12       X]"), got.get(0));
		assertTrue(got.get(2).contains("text=[id=14       XXX]"), got.get(2));
	}

	@Test
	void stopEndsRunsend() throws Exception {
		IMClient sender = user(), receiver = user();
		testClient.clients.add(sender);
		List<String> got = lines(receiver);
		// Asks for 1000 messages 20 ms apart. stopTest must end the thread early, so fewer than
		// 100 arrive and none after the stop.
		testClient.runTest(() -> testClient.runTestSend2(receiver.uid, ConvType.single, 1000, 20));
		waitFor(() -> got.size() >= 2);
		testClient.stopTest();
		assertNull(testClient.testThread);
		Thread.sleep(300);
		int n = got.size();
		Thread.sleep(300);
		assertEquals(n, got.size());
		assertTrue(n < 100, "" + n);
	}

	@Test
	void audio() throws Exception {
		IMClient a = user(), b = user();
		// With null as the last argument, the audio that arrives carries 1024 bytes of data.
		a.sendAudio(b.uid, ConvType.single, null);
		WeimiNotice n = notice(NoticeType.audiomessage, a.uid, null);
		assertNotNull(n);
		assertEquals(1024, ((AudioMessage) n.getObject()).audioData.length);
	}

	@Test
	void imageAndGetfile() throws Exception {
		// sendImage reads /tmp/1.png, as csimage's file length of 3 shows. 120000 random bytes
		// make a file large enough that the download must rebuild it exactly.
		byte[] data = new byte[120000];
		new Random().nextBytes(data);
		Files.write(Path.of("/tmp/1.png"), data);
		IMClient a = user(), b = user();
		a.sendImage(b.uid, ConvType.single, null);
		WeimiNotice n = notice(NoticeType.filemessage, a.uid, null);
		assertNotNull(n);
		String fileId = ((FileMessage) n.getObject()).fileId;
		Path out = Files.createTempFile("getfile", ".png");
		b.getWeimiInstance().downloadAllFile(fileId, out.toString(), 2000);
		// Download completion is signalled by a downloadfile notice tagged with the file id; only
		// after that is the written file compared.
		assertNotNull(StubFixture.awaitNotice(x -> x.getNoticeType() == NoticeType.downloadfile && fileId.equals(x.getWithtag())));
		assertArrayEquals(data, Files.readAllBytes(out));
		Files.delete(out);
	}

	@Test
	void csimage() throws Exception {
		Files.write(Path.of("/tmp/1.png"), new byte[] { 1, 2, 3 });
		IMClient a = user(), cs = user();
		// The customer-service number is pointed at a fresh user, so the image's touid can be
		// checked against it.
		testClient.testCSNumber = cs.uid;
		a.sendImage(testClient.testCSNumber, ConvType.single, null);
		WeimiNotice n = notice(NoticeType.filemessage, a.uid, null);
		assertNotNull(n);
		assertEquals(cs.uid, ((FileMessage) n.getObject()).touid);
		assertEquals(3, ((FileMessage) n.getObject()).fileLength);
	}

	@Test
	void enterAndLeave() throws Exception {
		IMClient a = user(), b = user();
		testClient.clients.add(a);
		testClient.clients.add(b);
		for (IMClient c : testClient.clients) {
			c.enterRoom(testClient.testRoomId);
		}
		// The room id is fresh, so a count of 2 means exactly these two clients and a count of 0
		// means both have left.
		waitFor(() -> call(() -> members(a, testClient.testRoomId)).contains("\"count\":2"));
		for (IMClient c : testClient.clients) {
			c.leaveRoom(testClient.testRoomId);
		}
		waitFor(() -> call(() -> members(a, testClient.testRoomId)).contains("\"count\":0"));
	}

	@Test
	void createroomAndSetroom() throws Exception {
		IMClient a = user(), b = user();
		a.createRoom();
		String[] gid = new String[1];
		waitFor(() -> {
			// substring(4) strips the "200 " status prefix. A fresh user has no other category-3
			// groups, so exactly one entry named testroom identifies the room created.
			JSONObject r = new JSONObject(call(() -> http(a, "/group/list?cat1=3")).substring(4)).getJSONObject("result");
			if (r.getInt("count") == 1 && r.getJSONArray("groups").getJSONObject(0).getString("name").equals("testroom")) {
				gid[0] = r.getJSONArray("groups").getJSONObject(0).getString("gid");
			}
			return gid[0] != null;
		});
		testClient.testRoomId = gid[0];
		b.enterRoom(testClient.testRoomId);
		waitFor(() -> call(() -> members(a, gid[0])).contains("\"" + b.uid + "\""));
	}

	@Test
	void hmPagesBack() throws Exception {
		IMClient a = user(), b = user();
		enterAll(a, b);
		List<String> got = lines(b);
		for (int i = 0; i < 3; i++) {
			a.sendMessage(testClient.testRoomId, "old" + i, ConvType.room);
		}
		waitFor(() -> got.size() == 3);
		// Leaves more than a second between the three old and the twenty new messages.
		Thread.sleep(1100);
		for (int i = 0; i < 20; i++) {
			a.sendMessage(testClient.testRoomId, "new" + i, ConvType.room);
		}
		waitFor(() -> got.size() == 23);
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// Copies everything printed to the real stdout and into seen, because getHM prints the
		// history it fetches. write is synchronized since printing may come from other threads.
		System.setOut(new PrintStream(new OutputStream() {
			public synchronized void write(int c) {
				out.write(c);
				seen.write(c);
			}
		}, true));
		try {
			// The first call must show exactly the twenty newest messages; the second pages back
			// to the three older ones and shows no newer one.
			a.getHM();
			waitFor(() -> seen.toString().contains("[new19]"));
			// split counts occurrences: "a[new1]b[new2]" splits into three parts, so 2.
			assertEquals(20, seen.toString().split("\\[new").length - 1);
			assertFalse(seen.toString().contains("[old"));
			seen.reset();
			a.getHM();
			waitFor(() -> seen.toString().contains("[old2]"));
			assertEquals(3, seen.toString().split("\\[old").length - 1);
			assertFalse(seen.toString().contains("[new"));
		} finally {
			// Restored in finally so a failing assertion cannot leave stdout captured for later
			// tests.
			System.setOut(out);
		}
	}

	@Test
	void csinAndCsout() throws Exception {
		IMClient a = user(), cs = user();
		testClient.testCSNumber = cs.uid;
		a.customerServiceEvent(true);
		a.customerServiceEvent(false);
		// Entering and leaving customer service each send a mixed text message naming the event,
		// entercs and leavecs.
		assertNotNull(notice(NoticeType.mixedtextmessage, a.uid, "\"entercs\""));
		assertNotNull(notice(NoticeType.mixedtextmessage, a.uid, "\"leavecs\""));
	}

	@Test
	void csaction() throws Exception {
		IMClient a = user(), cs = user();
		testClient.testCSNumber = cs.uid;
		a.customerServiceAction(0);
		a.customerServiceAction(1);
		// Action 0 asks for the question handler and action 1 asks for an agent.
		assertNotNull(notice(NoticeType.mixedtextmessage, a.uid, "\"handler\":\"question\""));
		assertNotNull(notice(NoticeType.mixedtextmessage, a.uid, "\"handler\":\"agent\""));
	}

	@Test
	void cssend() throws Exception {
		IMClient a = user(), cs = user();
		testClient.testCSNumber = cs.uid;
		List<String> got = lines(cs);
		a.customerServiceSend("where is \"it\"");
		// The text arrives wrapped in a JSON object of type text, with its inner quotes escaped.
		waitFor(() -> count(got, "text=[{\"type\":\"text\",\"content\":\"where is \\\"it\\\"\"}]") == 1);
	}

	@Test
	void quitLogsEveryClientOut() throws Exception {
		IMClient a = user(), b = user();
		testClient.clients.add(a);
		testClient.clients.add(b);
		// Tokens are taken before stop so they can still be checked afterwards: each must then get
		// 401 over HTTP, and both connections must be down.
		String tokenA = a.getWeimiInstance().getManagerCenter().getToken();
		String tokenB = b.getWeimiInstance().getManagerCenter().getToken();
		for (IMClient c : testClient.clients) {
			c.stop();
		}
		for (String token : List.of(tokenA, tokenB)) {
			waitFor(() -> call(() -> http(token, "/group/list")).startsWith("401 "));
		}
		waitFor(() -> !a.getWeimiInstance().getManagerCenter().isConnected() && !b.getWeimiInstance().getManagerCenter().isConnected());
	}

	@Test
	void wrongPasswordIsRefused() {
		IMClient a = user();
		IMClient again = new IMClient("1", a.uid);
		// A refused login returns false and leaves uid null.
		assertFalse(again.reg(a.uid, "wrong"));
		assertNull(again.uid);
	}

	@Test
	void emptyTextIsRefused() {
		IMClient a = user(), b = user();
		// Empty text is refused at once by the SDK with WChatException, not reported later in a
		// notice.
		assertThrows(WChatException.class,
				() -> a.getWeimiInstance().sendText("1", b.uid, "", ConvType.single, null, 5000));
	}

	@Test
	void unknownFileDownloadFails() throws Exception {
		IMClient a = user();
		Path out = Files.createTempFile("getfile", ".png");
		String id = fresh("nofile");
		a.getWeimiInstance().downloadAllFile(id, out.toString(), 2000);
		// An unknown file id yields an exception notice tagged with that id, and nothing is
		// written to the output file.
		assertNotNull(StubFixture.awaitNotice(n -> n.getNoticeType() == NoticeType.exception && id.equals(n.getWithtag())));
		assertEquals(0, Files.size(out));
		Files.delete(out);
	}
}
