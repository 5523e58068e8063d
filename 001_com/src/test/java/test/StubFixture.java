package test;

import com.zalvilix.wchat.ServerType;
import com.zalvilix.wchat.WeimiInfo;
import com.zalvilix.wchat.WeimiInstance;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.util.DebugConfig;
import com.zalvilix.wchat.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import matrix.sdk.util.Context;
import stub.StubServer;

/**
 * One stand-in server for the whole test run, on free loopback ports (push on port 80, where the
 * SDK sends it), with the SDK pointed at it; and the notices that the SDK posts, kept in order.
 */
public class StubFixture {

	public static final Map<String, String> ACCOUNTS = Map.of("alice", "pw1", "bob", "pw2", "524349", "cs");

	private static StubServer server;
	private static final List<WeimiNotice> notices = new ArrayList<>();

	public static synchronized StubServer server() throws Exception {
		if (server == null) {
			DebugConfig.DEBUG = false;
			server = new StubServer(0, 0, 80, ACCOUNTS);
			server.start();
			Thread drain = new Thread(() -> {
				while (true) {
					try {
						WeimiNotice n = NotifyCenter.clientNotifyChannel.take();
						synchronized (notices) {
							notices.add(n);
							notices.notifyAll();
						}
					} catch (InterruptedException e) {
						return;
					}
				}
			});
			drain.setDaemon(true);
			drain.start();
		}
		// every time: another test may have pointed the SDK elsewhere
		WeimiInfo.serverIpLong = "127.0.0.1";
		WeimiInfo.serverPortLong = server.getGatewayPort();
		WeimiInfo.serverIpShort = "http://127.0.0.1:" + server.getHttpPort();
		WeimiInfo.historyServerIp = WeimiInfo.serverIpShort;
		return server;
	}

	/** A new SDK instance set up as the console program sets up its clients. */
	public static WeimiInstance instance(String udid) throws Exception {
		server();
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.deviceType = "Android_MediaDemo";
		deviceInfo.udid = udid;
		WeimiInstance weimi = new WeimiInstance();
		weimi.initSDK(Context.getApplicationContext(), deviceInfo, "1.0.0", ServerType.weimiPlatform, "cn",
				"textChannel", testClient.clientIdDefault);
		return weimi;
	}

	/** A new instance logged in with user and password. */
	public static WeimiInstance login(String user, String password) throws Exception {
		WeimiInstance weimi = instance(user);
		if (!weimi.authUser(user, password, false, 30).success) {
			throw new WChatException("login of " + user + " failed", 609);
		}
		return weimi;
	}

	/** Forgets the notices seen so far. */
	public static void clearNotices() {
		synchronized (notices) {
			notices.clear();
		}
	}

	/** The first notice seen, or seen within 10 s, that matches; null if none. */
	public static WeimiNotice awaitNotice(Predicate<WeimiNotice> match) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		synchronized (notices) {
			while (true) {
				for (WeimiNotice n : notices) {
					if (match.test(n)) {
						return n;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				notices.wait(left);
			}
		}
	}
}
