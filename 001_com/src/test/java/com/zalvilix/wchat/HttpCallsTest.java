/*
 * Runs the SDK's HTTP calls end to end. Each test logs users in through StubFixture, drives group,
 * room, blacklist, push, history and generic-interface calls on WeimiInstance, and checks what
 * reaches the callback or the notice channel. The helpers turn the callback API into a blocking
 * value: result waits for whichever callback fires first. ok, okJson, created and history narrow
 * that value and fail the test when it is an exception or the wrong kind.
 */
package com.zalvilix.wchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvilix.wchat.message.ConvType;
import com.zalvilix.wchat.message.HistoryMessage;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.TextMessage;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.util.HttpCallback;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import test.StubFixture;

/** The SDK's HTTP calls through WeimiInstance against the stand-in server. */
class HttpCallsTest {

	/**
	 * Lets a lambda that receives the callback, and may throw, be passed to result.
	 */
	interface Call {
		void run(HttpCallback cb) throws Exception;
	}

	/** What reached the callback: a String, a history list or an Exception. */
	static Object result(Call call) throws Exception {
		// The future keeps only its first completion, so the first callback decides the result.
		CompletableFuture<Object> f = new CompletableFuture<>();
		call.run(new HttpCallback() {
			public void onResponse(String r) {
				f.complete(r);
			}

			public void onResponseHistory(List<HistoryMessage> h) {
				f.complete(h);
			}

			public void onError(Exception e) {
				f.complete(e);
			}
		});
		// When no callback fires, this throws TimeoutException after ten seconds and fails the
		// test instead of hanging it.
		return f.get(10, TimeUnit.SECONDS);
	}

	static String ok(Call call) throws Exception {
		Object r = result(call);
		assertFalse(r instanceof Exception, () -> "onError: " + r);
		return (String) r;
	}

	static JSONObject okJson(Call call) throws Exception {
		// The body must be a JSON object with an object under "result".
		return new JSONObject(ok(call)).getJSONObject("result");
	}

	/** The result string of a /group/create reply holds the new group as JSON. */
	static long created(Call call) throws Exception {
		// Here "result" is a string holding JSON, so it is parsed twice:
		// {"result":"{\"gid\":\"17\"}"} yields 17.
		return Long.parseLong(new JSONObject(new JSONObject(ok(call)).getString("result")).getString("gid"));
	}

	@SuppressWarnings("unchecked")
	static List<HistoryMessage> history(Call call) throws Exception {
		Object r = result(call);
		assertInstanceOf(List.class, r, () -> "no history: " + r);
		return (List<HistoryMessage>) r;
	}

	static List<String> texts(List<HistoryMessage> page) {
		// Every entry is cast to TextMessage, so a page holding any other kind fails with
		// ClassCastException.
		return page.stream().map(h -> ((TextMessage) h.message).text).toList();
	}

	static TextMessage awaitText(String from, String text) throws InterruptedException {
		WeimiNotice n = StubFixture.awaitNotice(x -> x.getNoticeType() == NoticeType.textmessage
				&& from.equals(((TextMessage) x.getObject()).fromuid) && text.equals(((TextMessage) x.getObject()).text));
		// A null notice is passed on as null, which the callers' assertNotNull turns into a
		// failure.
		return n == null ? null : (TextMessage) n.getObject();
	}

	/** The first of two texts to arrive: a text that is not delivered never comes before the one sent after it. */
	static String firstOf(String blocked, String allowed) throws InterruptedException {
		// Either text matches, so the result is whichever of the two awaitNotice yields first.
		WeimiNotice n = StubFixture.awaitNotice(x -> x.getObject() instanceof TextMessage
				&& List.of(blocked, allowed).contains(((TextMessage) x.getObject()).text));
		return n == null ? null : ((TextMessage) n.getObject()).text;
	}

	static List<String> ids(JSONObject result, String key) {
		return ids(result, key, "id");
	}

	static List<String> ids(JSONObject result, String key, String field) {
		// Maps each array element to one string field: [{"id":"a"},{"id":"b"}] under key "roles"
		// gives [a, b].
		return result.getJSONArray(key).toList().stream().map(o -> (String) ((Map<?, ?>) o).get(field)).toList();
	}

	@Test
	void groupLife() throws Exception {
		WeimiInstance owner = StubFixture.login("hcgowner", "p");
		WeimiInstance member = StubFixture.login("731001", "p");
		StubFixture.login("hcgthird", "p");
		// The short create call answers with the bare group id as text.
		long gid = Long.parseLong(ok(cb -> owner.shortGroupCreate(cb, 5000)));
		ok(cb -> owner.shortGroupuserAdd(gid, "731001,hcgthird", cb, 5000));
		// The member list comes back as literal text in the order the users were added.
		assertEquals("[hcgowner, 731001, hcgthird]", ok(cb -> owner.shortGroupuserList(gid, cb, 5000)));
		owner.sendText("1", "" + gid, "hello group", ConvType.group, null, 5000);
		assertNotNull(awaitText("hcgowner", "hello group"));
		ok(cb -> owner.shortGroupuserDel(gid, "hcgthird", cb, 5000));
		assertEquals("[hcgowner, 731001]", ok(cb -> owner.shortGroupuserList(gid, cb, 5000)));
		assertEquals("[" + gid + "]", ok(cb -> member.shortGroupList("731001", cb, 5000)));
		ok(cb -> member.shortExitGroup(gid, cb, 5000));
		assertEquals("[]", ok(cb -> member.shortGroupList("731001", cb, 5000)));

		// Unlike shortGroupCreate, createGroup answers with JSON whose result string holds the
		// gid.
		long g2 = created(cb -> owner.createGroup("club", "about", 1, 2, cb, 5000));
		ok(cb -> owner.modifyGroupInfo(g2, "club2", "new intro", 1, cb, 5000));
		JSONObject info = okJson(cb -> owner.getGroupInfo(g2, cb, 5000));
		assertEquals("club2", info.getString("name"));
		assertEquals("new intro", info.getString("intra"));
		ok(cb -> member.applyAddGroup(g2, "let me in", cb, 5000));
		// The applicant is expected among the roles right after applying, with no separate
		// approval step.
		assertEquals(List.of("hcgowner", "731001"), ids(okJson(cb -> owner.groupuserList(g2, 0, 50, cb, 5000)), "roles"));
		assertEquals(List.of("" + g2), ids(okJson(cb -> member.getGroupList(731001, "1", "2", cb, 5000)), "groups", "gid"));
	}

	@Test
	void roomLife() throws Exception {
		WeimiInstance owner = StubFixture.login("hcrowner", "p");
		WeimiInstance talker = StubFixture.login("hcrtalker", "p");
		WeimiInstance studio = StubFixture.login("hcrstudio", "p");
		// This instance is not logged in through StubFixture; the OAuth call signs it in. Its uid
		// comes from the manager center, so the lists below compare against ouid.
		WeimiInstance oauth = StubFixture.instance("hcroauth");
		assertTrue(oauth.OauthUser("hcroauth", "client", "secret", false, 30).success);
		String ouid = oauth.getManagerCenter().getUid();
		String room = "" + created(cb -> owner.shortCreateRoom("lobby", cb, 5000));
		ok(cb -> talker.shortEnterRoom2(room, "hcrtalker", cb, 5000));
		ok(cb -> oauth.shortEnterRoom(room, ouid, cb, 5000));
		ok(cb -> studio.enterChatRoom(room, cb, 5000));
		// Users are expected in the order they entered.
		assertEquals(List.of("hcrowner", "hcrtalker", ouid, "hcrstudio"), ids(okJson(cb -> owner.shortRoomUserList(room, cb, 5000)), "users"));
		assertEquals("[" + room + "]", ok(cb -> talker.shortRoomList("hcrtalker", cb, 5000)));

		ok(cb -> owner.shortUsersGag("hcrtalker", true, room, cb, 5000));
		talker.sendText("1", room, "gagged words", ConvType.room, null, 5000);
		talker.sendText("3", "hcrowner", "gag marker", ConvType.single, null, 5000); // served after the room text
		// Waiting for the marker makes sure the gagged room text had its chance to arrive first.
		assertNotNull(awaitText("hcrtalker", "gag marker"));
		ok(cb -> owner.shortUsersGag("hcrtalker", false, room, cb, 5000));
		talker.sendText("2", room, "free words", ConvType.room, null, 5000);
		// After the ungag the free text must arrive before the gagged one, which shows the gagged
		// text was never delivered.
		assertEquals("free words", firstOf("gagged words", "free words"));

		ok(cb -> talker.shortExitRoom2(room, "hcrtalker", cb, 5000));
		ok(cb -> oauth.shortExitRoom(room, ouid, cb, 5000));
		ok(cb -> studio.exitChatRoom(room, cb, 5000));
		assertEquals(List.of("hcrowner"), ids(okJson(cb -> owner.shortRoomUserList(room, cb, 5000)), "users"));
		ok(cb -> owner.shortDeleteRoom(room, cb, 5000));
		// Once the room is deleted, listing its users must reach onError.
		assertInstanceOf(Exception.class, result(cb -> owner.shortRoomUserList(room, cb, 5000)));
	}

	@Test
	void blackList() throws Exception {
		WeimiInstance me = StubFixture.login("hcbme", "p");
		WeimiInstance pest = StubFixture.login("hcbpest", "p");
		StubFixture.login("hcbwitness", "p");
		ok(cb -> me.shortAddBlack("hcbpest", cb, 5000));
		assertEquals(List.of("hcbpest"), ids(okJson(cb -> me.shortGetBlack(cb, 5000)), "users"));
		pest.sendText("1", "hcbme", "blocked words", ConvType.single, null, 5000);
		pest.sendText("3", "hcbwitness", "black marker", ConvType.single, null, 5000); // served after it
		assertNotNull(awaitText("hcbpest", "black marker"));
		ok(cb -> me.shortDelBlack("hcbpest", cb, 5000));
		// An emptied blacklist is checked through its count of 0.
		assertEquals(0, okJson(cb -> me.shortGetBlack(cb, 5000)).getInt("count"));
		pest.sendText("2", "hcbme", "allowed words", ConvType.single, null, 5000);
		assertEquals("allowed words", firstOf("blocked words", "allowed words"));
	}

	@Test
	void pushSubscription() throws Exception {
		WeimiInstance me = StubFixture.login("hcpush", "p");
		ok(cb -> me.shortPushCreate("8", "22", cb, 5000));
		JSONObject sub = okJson(cb -> me.shortPushShowUser(cb, 5000));
		// The device token is expected as "android-" followed by the user.
		assertEquals("android-hcpush", sub.getString("device_token"));
		assertEquals("22", sub.getString("end_time"));
		ok(cb -> me.shortPushCancel(cb, 5000));
		// After cancelling, the subscription shows no device token.
		assertFalse(okJson(cb -> me.shortPushShowUser(cb, 5000)).has("device_token"));
	}

	@Test
	void historyPaging() throws Exception {
		WeimiInstance me = StubFixture.login("hchme", "p");
		StubFixture.login("hchpeer", "p");
		me.sendText("1", "hchpeer", "first", ConvType.single, null, 5000);
		assertNotNull(awaitText("hchme", "first"));
		// The pause puts the two texts in different seconds, because the paging bound below is
		// whole seconds.
		Thread.sleep(1100);
		me.sendText("2", "hchpeer", "second", ConvType.single, null, 5000);
		me.sendText("3", "hcroom7", "in the room", ConvType.room, null, 5000);
		assertNotNull(awaitText("hchme", "second"));
		List<HistoryMessage> page = history(cb -> me.shortGetHistoryByTime("hchpeer", 0, 1, ConvType.single, cb, 5000));
		assertEquals(List.of("second"), texts(page));
		// The message time is in ms, and the history call takes seconds.
		long before = ((TextMessage) page.get(0).message).time / 1000;
		assertEquals(List.of("first"),
				texts(history(cb -> me.shortGetHistoryByTime("hchpeer", before, 5, ConvType.single, cb, 5000))));
		// Room history is kept apart from the single conversation with the same sender.
		assertEquals(List.of("in the room"),
				texts(history(cb -> me.shortGetHistoryByTime("hcroom7", 0, 5, ConvType.room, cb, 5000))));
	}

	@Test
	void commonInterface() throws Exception {
		WeimiInstance me = StubFixture.login("hccme", "p");
		WeimiInstance other = StubFixture.login("hccother", "p");
		long gid = created(cb -> me.createGroup("common", "", 0, 0, cb, 5000));
		me.commonInterface("/group/update_basic", "gid=" + gid + "&name=YQ==", RequestType.POST, ServerType.weimiPlatform,
				"intra", "aGk=".getBytes(StandardCharsets.UTF_8), "t1", 5000);
		// The Authorization header carries the other user's mtoken, so hccother, not hccme, is
		// expected among the members.
		me.commonInterface("/groupapply/add", "gid=" + gid, RequestType.POST, ServerType.weimiPlatform,
				null, null, "t2", Map.of("Authorization", other.getMtoken()), 5000);
		JSONObject info = null;
		// The two calls above take no callback, so /group/show is polled up to 50 times, 100 ms
		// apart, until both members are in and intra is set.
		for (int i = 0; i < 50 && (info == null || info.getJSONArray("members").length() < 2 || info.getString("intra").isEmpty()); i++, Thread.sleep(100)) {
			info = okJson(cb -> me.commonInterface("/group/show", "gid=" + gid, RequestType.GET,
					ServerType.weimiPlatform, null, null, "t3", cb, 5000));
		}
		assertEquals("YQ==", info.getString("name"));
		assertEquals("aGk=", info.getString("intra"));
		assertTrue(info.getJSONArray("members").toList().contains("hccother"), info.toString());
	}

	@Test
	void unknownGroupReachesOnError() throws Exception {
		WeimiInstance me = StubFixture.login("hceme", "p");
		assertInstanceOf(Exception.class, result(cb -> me.getGroupInfo(987654321L, cb, 5000)));
		// Both the platform call and the short call must report an unknown group through onError.
		assertInstanceOf(Exception.class, result(cb -> me.shortGroupuserList(987654321L, cb, 5000)));
	}

	@Test
	void callBeforeLoginReachesOnError() throws Exception {
		WeimiInstance fresh = StubFixture.instance("hcfresh");
		// A call before login must reach onError rather than throw, because a thrown exception
		// would escape result and fail the test.
		assertInstanceOf(Exception.class, result(cb -> fresh.shortGroupCreate(cb, 5000)));
	}
}
