/*
 * Console-driven test harness for the chat SDK. main reads a config file and sets the SDK server
 * fields from it, then logs in many IMClient instances in parallel on a thread pool. Each client
 * that logs in joins a shared list. Console lines of the form name:param then go to handlers in a
 * sorted map, and most handlers pick a random client to send text, voice, files, room joins,
 * history queries or customer-service payloads. Long sends run on one background test thread
 * controlled by runTest, stopTest and stopFlag, and a Timer drives periodic room sends whose
 * sequence numbers LogData checks per uid.
 */
package test;

import com.zalvilix.wchat.ServerType;
import com.zalvilix.wchat.WeimiInfo;
import com.zalvilix.wchat.WeimiInstance;
import com.zalvilix.wchat.data.AuthResultData;
import com.zalvilix.wchat.message.ConvType;
import com.zalvilix.wchat.message.FileMessage;
import com.zalvilix.wchat.message.HistoryMessage;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.TextMessage;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.protocol.MetaMessageType;
import com.zalvilix.wchat.util.DebugConfig;
import com.zalvilix.wchat.util.DeviceInfo;
import com.zalvilix.wchat.util.HttpCallback;

import java.io.Console;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.sdk.util.Context;

import org.ini4j.Profile;
import org.json.JSONObject;

public class testClient {

	/**
	 * Set in main to true only when the config key "zalvilix" is "1"; enterRoom and leaveRoom read
	 * it on every call.
	 */
	static boolean zalvilix = false;
	/**
	 * "Basic" makes reg(username, password) call authUser, and any other value makes it call
	 * OauthUser; main may replace it from the config key "authType".
	 */
	static String authType = "Basic";

	/**
	 * main replaces these before any IMClient is built, which matters because the IMClient
	 * constructor passes clientIdDefault to initSDK.
	 */
	static String clientIdDefault = "YOUR_CLIENT_ID";
	static String clientSecretDefault = "YOUR_CLIENT_SECRET";

	/**
	 * Per-uid record of message delays and the last sequence number seen for each message type,
	 * filled in through the static log method.
	 */
	static class LogData {
		final Logger log;

		LogData(Logger logger) {
			this.log = logger;
		}

		/**
		 * Indexed by message type, so type must lie in 0..255; each slot holds the last sn logged
		 * for that type and starts at 0.
		 */
		int snCheck[] = new int[256];
		/**
		 * Starts at 1000, so only delays below 1000 ever lower it; if every delay is 1000 or more
		 * it stays 1000.
		 */
		int minDelay = 1000;
		int maxDelay;
		long delaySum;
		int msgCount;

		/**
		 * A delay of 0 writes msg unchanged. Any other delay updates min, max, sum and count, then
		 * appends the delay and the integer running average: delays 120 and 81 give sum 201, count
		 * 2 and average 100.
		 */
		void logMessage(String uid, String msg, int delay, int type, int sn) {
			if (delay != 0) {
				if (delay < minDelay)
					minDelay = delay;
				if (delay > maxDelay)
					maxDelay = delay;
				delaySum += delay;
				msgCount++;
				StringBuilder sb = new StringBuilder(msg);
				sb.append(" delay=").append(delay);
				sb.append("/").append(delaySum / msgCount);
				int nextSn = snCheck[type] + 1;
				// nextSn is 1 only while the slot still holds its starting 0, so the first message
				// of each type is never flagged. A gap is also not reported when snMap says this
				// same uid sent the missing number: last 4, received 6, snMap(5) equal to uid
				// gives no error.
				if (nextSn != 1 && nextSn != sn && !uid.equals(snMap.get(nextSn))) {
					System.out.println(uid + " sn mismatch at " + nextSn + "/" + sn);
					sb.append(" error at ").append(snCheck[type]);
					sb.append(" sn ").append(sn);
				}
				// Updated even after a mismatch, so each gap is reported once and later messages
				// are checked against the new value.
				snCheck[type] = sn;
				log.info(sb.toString());
			} else {
				log.info(msg);
			}
		}

	}

	/**
	 * Filled by reg on the pool threads after a login succeeds, and read by log from whichever
	 * thread calls it, hence the synchronized wrapper.
	 */
	static Map<String, LogData> loggerMap = Collections.synchronizedMap(new HashMap<String, LogData>());

	/**
	 * Maps each sn sent by the loop timer to the uid that sent it; LogData reads it to tell a gap
	 * caused by the logger's own send from any other gap.
	 */
	static HashMap<Integer, String> snMap = new HashMap<Integer, String>();

	/**
	 * Returns false without logging when the uid has no LogData, meaning it was never logged in
	 * through reg.
	 */
	public static boolean log(String uid, String message, int delay, int type, int sn) {
		LogData l = loggerMap.get(uid);
		if (l != null) {
			l.logMessage(uid, message, delay, type, sn);
			return true;
		}
		return false;
	}

	/**
	 * Builds a V1 id for the given appid through ClientID and prints it before returning it.
	 */
	static String getClientId(int appid) {
		String clientId = ClientID.generateClientID(ClientID.IDVersion.V1, appid);
		System.out.println(clientId);
		return clientId;
	}

	/**
	 * Set by stopTest and cleared by runTest; sleep checks it, so test loops that call sleep
	 * between steps stop at their next step.
	 */
	static boolean stopFlag = false;

	/**
	 * Returns false only when stopFlag is already set, without sleeping. An interrupt cuts the
	 * current sleep short but still returns true; stopTest sets the flag before interrupting, so
	 * the following call returns false.
	 */
	static boolean sleep(int ms) {
	    if (stopFlag) {
	        return false;
	    }
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {

		}
		return true;
	}

	/**
	 * One simulated user with its own WeimiInstance. The constructor initialises the SDK, reg logs
	 * in and sets uid, and the send methods then use that session.
	 */
	static class IMClient {

		DeviceInfo deviceInfo = new DeviceInfo();
		String uid = null;

		String testId;

		/**
		 * Increments once per send, and its decimal string is the message id; each client counts
		 * from 0 on its own.
		 */
		int messageId = 0;
		int sendMessageCount = 10000;
		Logger log;

		WeimiInstance weimiInstance;
		
		WeimiInstance getWeimiInstance() {
            return weimiInstance;
        }

		/**
		 * Shared by the room, history and room-creation calls; plain responses are ignored and
		 * only history replies are printed.
		 */
		HttpCallback httpDefaultCallback = new HttpCallback() {

			@Override
			public void onResponse(String result) {
			}

			@Override
			public void onResponseHistory(List<HistoryMessage> historyMessage) {
				// Walks the list from last to first. A null entry prints a separator line, and
				// text messages also move hmboxTimeLine to the earliest time shown.
				SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss");
				for (int i = historyMessage.size() - 1; i >= 0; i--) {
				    HistoryMessage h = historyMessage.get(i);
				    if (h == null) {
				        System.out.println("=======================");
				        continue;
				    }
				    if (h.type == NoticeType.textmessage || h.type == NoticeType.mixedtextmessage) {
				        TextMessage msg = (TextMessage) h.message;
				        String info = null;
		                try {
		                    // The padding bytes are read as JSON: a uid, with the nick in brackets
		                    // when present, labels the sender. JSON without a uid gives "system",
		                    // and padding that fails to parse, or null padding (new String
		                    // throws), gives "unknown".
		                    JSONObject jsonObject = new JSONObject(new String(msg.padding));
		                    if (jsonObject.has("uid")) {
		                        info = jsonObject.getString("uid");
		                        if (jsonObject.has("nick")) {
		                            info += " (";
		                            info += jsonObject.getString("nick");
		                            info += ")";
		                        }                            
		                    }
		                    else {
		                        info = "system";
		                    }
		                } catch (Exception ex) {
		                    info = "unknown";
		                }
                        System.out.println(msg.msgId + " (" + formatter.format(new Date(msg.time)) + ") [" + msg.text + "] from " + info);
                        // 0 means no message seen yet. After that the field keeps the smallest
                        // time in milliseconds: times 5000 then 3000 leave 3000, and getHM then
                        // passes 3.
                        if (hmboxTimeLine == 0 || hmboxTimeLine > msg.time) {
                            hmboxTimeLine = msg.time;
                        }
				    }
				    else if (h.type == NoticeType.filemessage) {
				        FileMessage msg = (FileMessage) h.message;
				        System.out.println("file " + msg.filename + " id=" + msg.fileId + " size=" + msg.fileLength);
				    }
				    else {
				        System.out.println("== " + h.type.toString() + " ==");
				    }
				}
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
			}

		};

		/**
		 * id is used only in printed lines and udid becomes the device id. If initSDK throws, the
		 * trace is printed and the instance is kept as it is.
		 */
		IMClient(String id, String udid) {
			testId = id;
			
			deviceInfo.deviceType = "Android_MediaDemo";
			deviceInfo.udid = udid;
			weimiInstance = new WeimiInstance();
            try {
                weimiInstance.initSDK(Context.getApplicationContext(), deviceInfo, "1.0.0", ServerType.weimiPlatform, "cn",
                        "textChannel", clientIdDefault);
            } catch (WChatException e) {
                e.printStackTrace();
            }

		}

		/**
		 * The password "udid" switches to device OAuth through reg(). On success the uid comes
		 * from the manager center, a file logger named client.<uid>.log is opened and a LogData is
		 * registered under that uid. Failure or an exception returns false.
		 */
		boolean reg(String username, String password) {
			if ("udid".equals(password)) {
				return reg();
			}
			AuthResultData resultData = null;
			try {
				if ("Basic".equals(authType)) {
					System.out.println("client login id=" + testId + " udid=" + deviceInfo.udid + " user=" + username);
				    resultData = weimiInstance.authUser(username, password, false, 30);
				}
				else {
					System.out.println("client login id=" + testId + " udid=" + deviceInfo.udid + " token=" + username);
				    resultData = weimiInstance.OauthUser(username, password, false, 30);
				}
				if (resultData == null || !resultData.success) {
					System.out.println("Auth failed！ id=" + testId + " user=" + username);
					return false;
				}
				uid = weimiInstance.getManagerCenter().getUid();
				System.out.println("Auth success, id=" + testId + " uid=" + uid);

				String logname = "client." + uid;
				log = FileLogger.init(Logger.getLogger(logname), logname + ".log", Level.ALL);
				loggerMap.put(uid, new LogData(log));

				return true;
			} catch (WChatException e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Device login with the udid and the client id and secret; main uses it for generated
		 * accounts by passing "udid" as the password.
		 */
		boolean reg() {
			AuthResultData resultData = null;
			System.out.println("client login id=" + testId + " udid=" + deviceInfo.udid);
			try {
			    resultData = weimiInstance.OauthUser(deviceInfo.udid, clientIdDefault, clientSecretDefault, true, 30);
				if (resultData == null || !resultData.success) {
					System.out.println("Auth failed！ id=" + testId);
					return false;
				}
				uid = weimiInstance.getManagerCenter().getUid();
				System.out.println("OAuth success, id=" + testId + " uid=" + uid);

				String logname = "client." + uid;
				log = FileLogger.init(Logger.getLogger(logname), logname + ".log", Level.ALL);
				loggerMap.put(uid, new LogData(log));
				
				return true;
			} catch (WChatException e) {
				e.printStackTrace();
			}

			return false;
		}

		/**
		 * Unlike sendMessage, this does not check uid before sending. ext is turned to bytes with
		 * the platform charset and the timeout is 5000.
		 */
		public void sendSingleMessage(String toId, String message, String ext) {
            try {
                boolean b = weimiInstance.sendText("" + messageId++, toId, message, ConvType.single, ext != null ? ext.getBytes() : null, 5000);
                if (!b) {
                    System.out.println(uid + " send message to " + toId + " failed");
                }
            } catch (WChatException e) {
                e.printStackTrace();
            }
		}

		public void sendMessage(String toId, String message, ConvType type) {
            sendMessage(toId, message, type, null);
		}

        public void sendMessage(String toId, String message, ConvType type, String ext) {
            // Before a login has set uid, the call returns silently and messageId does not
            // advance.
            if (uid == null || uid.length() == 0) {
                return;
            }
            try {
                boolean b = weimiInstance.sendText("" + messageId++, toId, message, type, ext != null ? ext.getBytes() : null, 5000);
                if (!b) {
                    System.out.println(uid + " send message to " + toId + " failed");
                }
            } catch (WChatException e) {
                e.printStackTrace();
            }
        }

        public void sendAudio(String toId, ConvType type, String ext) {
            if (uid == null || uid.length() == 0) {
                return;
            }
            // The voice payload is this zero-filled buffer.
            byte data[] = new byte[1024*1]; // 1K
            try {
                boolean b = weimiInstance.sendVoice("" + messageId++, toId, data, type, ext != null ? ext.getBytes() : null, 5000);
                if (!b) {
                    System.out.println(uid + " send message to " + toId + " failed");
                }
            } catch (WChatException e) {
                e.printStackTrace();
            }
        }

        public void sendImage(String toId, ConvType type, String ext) {
            if (uid == null || uid.length() == 0) {
                return;
            }
            try {
                // Always sends the fixed local file /tmp/1.png named 1.png and prints the count
                // the SDK returns.
                int count = weimiInstance.sendFile("" + messageId++, toId, "/tmp/1.png", "1.png", MetaMessageType.file, null, type, ext != null ? ext.getBytes() : null, null, 5000);
                System.out.println(uid + " send file to " + toId + " count=" + count);
            } catch (WChatException e) {
                e.printStackTrace();
            }
        }

        /**
         * The zalvilix config flag picks which room-entry call variant is used; leaveRoom follows
         * the same flag.
         */
        public void enterRoom(String room) {
            if (zalvilix) {
                weimiInstance.shortEnterRoom(room, uid, httpDefaultCallback, 5000);
            }
            else {
                weimiInstance.shortEnterRoom2(room, uid, httpDefaultCallback, 5000);
            }
        }

        /**
         * Picks its exit call by the same flag as enterRoom, so join and leave always use matching
         * variants.
         */
        public void leaveRoom(String room) {
            if (zalvilix) {
                weimiInstance.shortExitRoom(room, uid, httpDefaultCallback, 5000);
            }
            else {
                weimiInstance.shortExitRoom2(room, uid, httpDefaultCallback, 5000);
            }
        }

        public void stop() {
            weimiInstance.logout();
        }

        public void getHM() {
            // The room conversation type is used when hmId is the test room, and single otherwise.
            // hmboxTimeLine is in milliseconds and is divided by 1000, so 0 is passed when no
            // message has been shown yet.
            if (hmId == testRoomId || hmId.equals(testRoomId)) {
                weimiInstance.shortGetHistoryByTime(hmId, hmboxTimeLine/1000, 20, ConvType.room, httpDefaultCallback, 2000);
            }
            else {
                weimiInstance.shortGetHistoryByTime(hmId, hmboxTimeLine/1000, 20, ConvType.single, httpDefaultCallback, 2000);
            }
        }

        public void createRoom() {
            weimiInstance.shortCreateRoom("testroom", httpDefaultCallback, 2000);
        }

        public void customerServiceEvent(boolean start) {
            // The sort field is "entercs" for start and "leavecs" otherwise; the JSON goes as
            // mixed text to testCSNumber.
            String event = "{\"type\":\"event\",\"params\":{\"sort\":\"" + (start ? "entercs" : "leavecs") + "\",\"from\":\"room\"}}";
            try {
                weimiInstance.sendMixedText("" + messageId++, testCSNumber, event, ConvType.single, null, 2000);
            } catch (WChatException e) {
                e.printStackTrace();
            }
        }

        public void customerServiceSend(String msg) {
            // JSONObject.quote adds the quotes and escapes, so a"b becomes "a\"b". Sending goes
            // through sendMessage, so it does nothing before login.
            String data = "{\"type\":\"text\",\"content\":" + JSONObject.quote(msg) + "}";
            sendMessage(testCSNumber, data, ConvType.single);
        }

        public void customerServiceAction(int t) {
            String action1 = "{\"type\":\"action\",\"handler\":\"question\",\"content\":\"是什么材质的？\",\"params\":{\"question_id\":1}}";
            String action2 = "{\"type\":\"action\",\"handler\":\"agent\",\"content\":\"接入人工客服\",\"params\":{\"remark\":\"转人工客服\"}}";
            // t of 0 picks the question action and any other value picks the agent action.
            String action = t == 0 ? action1 : action2;
            System.out.println("action " + action);
            try {
                weimiInstance.sendMixedText("" + messageId++, testCSNumber, action, ConvType.single, null, 2000);
            } catch (WChatException e) {
                e.printStackTrace();
            }
        }
	}

	/**
	 * Pool threads add to it while the console and timer threads read and index it; copy-on-write
	 * lets the loops over it iterate a snapshot.
	 */
	static List<IMClient> clients = new CopyOnWriteArrayList<IMClient>();

	/**
	 * A TreeMap, so "help" prints command names in sorted order.
	 */
	static Map<String, ConsoleCommand> cmds = new TreeMap<String, ConsoleCommand>();

	/**
	 * By default run(String) splits on commas and forwards to run(String[]), whose base body does
	 * nothing. Each command overrides the one form it needs, and getfile is the only one using the
	 * array form.
	 */
	static class ConsoleCommand {
		void run(String param) {
			run(param.split(","));
		}

		void run(String[] param) {

		}
	}

	/**
	 * Non-null exactly while the loop command is sending; the next loop call cancels it and sets
	 * it back to null.
	 */
	static Timer timer = null;
	/**
	 * The sn stamped into each loop message, which advances by one per tick that sends.
	 */
	static int timerCount = 0;
	static String testRoomId = "153921";
	static String testCSNumber = "524349";
	static int timeDelay = 100;

	static Thread testThread = null;

	/**
	 * Keeps at most one test thread: any previous one is stopped and joined before the flag is
	 * cleared and the new thread starts.
	 */
	static void runTest(Runnable runable) {
		if (testThread != null) {
			stopTest();
		}
		stopFlag = false;
		testThread = new Thread(runable);
		testThread.start();
	}

	/**
	 * The flag goes up before the interrupt so an interrupted sleep still leads the loop to exit.
	 * join blocks the console until the runnable returns.
	 */
	static void stopTest() {
		stopFlag = true;
		if (testThread != null) {
			testThread.interrupt();
			try {
				testThread.join();
			} catch (InterruptedException e) {
			}
			testThread = null;
		}
	}

	/**
	 * Runs logins in parallel on a fixed pool of count threads, and each client whose login
	 * succeeds is appended to clients.
	 */
	static class ClientConnector {
		ExecutorService ex;

		public ClientConnector(int count) {
			ex = Executors.newFixedThreadPool(count);
		}

		public void reg(final IMClient client, final String account, final String pwd) {
			ex.execute(new Runnable() {

				@Override
				public void run() {
					if (client.reg(account, pwd)) {
						synchronized (ClientConnector.this) {
							clients.add(client);
						}
					}
				}

			});
		}

		/**
		 * shutdown lets queued logins finish but accepts no new ones. main does not wait for it,
		 * so clients keeps growing while the console is already taking commands.
		 */
		public void finish() {
			ex.shutdown();
		}
	}

	/**
	 * Toggles a Timer: the first call sends every period ms, and the next call cancels it. Each
	 * tick picks a random client and sends to the test room with ext JSON carrying uid, timestamp,
	 * type 0 and sn = timerCount, then records sn to uid in snMap.
	 */
	static void runTestSend(int period) {
		if (timer == null) {
			if (testRoomId == null) {
				return;
			}
			timer = new Timer();
			System.out.println("start sending message");
			final String extContent = "{\"nick\":\"测试用户\",\"uid\":\"";
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (clients.isEmpty()) {
						return;
					}
					// A tick with no clients returns before sending, so timerCount does not
					// advance.
					int id = new Random().nextInt(clients.size());
					IMClient c = clients.get(id);
					StringBuilder sb = new StringBuilder();
					sb.append("{\"nick\":\"测试用户\",\"uid\":\"").append(c.uid).append("\",\"timestamp\":");
					sb.append(System.currentTimeMillis());
					sb.append(",\"type\":").append(0);
					sb.append(",\"sn\":").append(timerCount);
					sb.append("}");
					c.sendMessage(testRoomId, FileLogger.getSystemTime() + " 测试内容 id=" + timerCount, ConvType.room, sb.toString());

					snMap.put(timerCount, c.uid);

					timerCount++;

				}
			}, 0, period);

		} else {
			timer.cancel();
			timer = null;
			System.out.println("stop sending message");
		}

	}

	/**
	 * One random client sends count messages, sleeping delay ms after each, and stops early once
	 * stopFlag is set. The rate is sentCount*1000/(t+1), where the +1 avoids dividing by zero: 100
	 * messages in 1999 ms give 50.
	 */
	static void runTestSend2(final String toId, final ConvType type, final int count, final int delay) {
		if (count <= 0) {
			return;
		}
		if (clients.isEmpty()) {
			return;
		}
		int id = new Random().nextInt(clients.size());
		IMClient c = clients.get(id);

		int sentCount = 0;
		System.out.println(c.uid + " send message to " + toId + " count=" + count + " delay=" + delay);
		long start = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer();
		sb.append("id=         ");
		for (int i = 0; i < count; i++) {
			String num = String.valueOf(i + 12);
			// The number overwrites part of the nine spaces after "id=", and each pass adds one X.
			// For i = 0, "12" fills positions 3-4, giving "id=12" plus seven spaces and X; later
			// texts keep growing by one X.
			sb.replace(3, 3 + num.length(), num);
			sb.append('X');
			c.sendMessage(toId, sb.toString(), type);
			sentCount++;
			if (!sleep(delay)) {
				break;
			}
		}
		long t = System.currentTimeMillis() - start;
		System.out.println("send finishd sent=" + sentCount + " time=" + t + " v=" + sentCount * 1000 / (t + 1));
	}

	/**
	 * Earliest text time in milliseconds from the last history reply; setroom and hm reset it to
	 * 0.
	 */
	static long hmboxTimeLine = 0;
	/**
	 * The history target: the test room, from config, until "setroom" or "hm" sets another.
	 */
	static String hmId = testRoomId;

	public static void main(String[] args) {
		String keyFile = "account.txt";
		if (args.length > 0) { // 第一个参数为账号文件
			keyFile = args[0];
		}

		DebugConfig.DEBUG = false;
		DebugConfig.INFO = true;

		int recvThreadCount = 1;
		int sendThreadCount = 1;
		

		ClientConnector cc = new ClientConnector(20);
		ConfigFile config = new ConfigFile(keyFile);
		// Config values are read before any IMClient exists, because the constructors and logins
		// use these statics.
		zalvilix = "1".equals(config.getInfo("zalvilix", "0"));
		
		// A positive appid takes precedence and generates the client id; otherwise the "appkey"
		// value is used, and if it is missing the current default stays.
		int appid = (int)config.getInfoLong("appid", 0);
		if (appid > 0) {
		    clientIdDefault = getClientId(appid);
		}
		else {
		    clientIdDefault = config.getInfo("appkey", clientIdDefault);
		}
		
		clientSecretDefault = config.getInfo("appsec", clientSecretDefault);
		authType = config.getInfo("authType", authType);
		WeimiInfo.serverIpShort = config.getInfo("api", WeimiInfo.serverIpShort);
		WeimiInfo.serverPortShort = (int)config.getInfoLong("apiport", WeimiInfo.serverPortShort);
		WeimiInfo.serverIpLong = config.getInfo("gw", WeimiInfo.serverIpLong);
        WeimiInfo.serverPortLong = (int)config.getInfoLong("gwport", WeimiInfo.serverPortLong);
        WeimiInfo.historyServerIp = config.getInfo("hmbox", WeimiInfo.historyServerIp);

		System.out.println("read account from " + keyFile + " clientId=" + clientIdDefault);

		// These replace the start-up settings above with values from the config, which default to
		// debug off and info on.
		DebugConfig.DEBUG = "1".equals(config.getInfo("debug", "0"));
		DebugConfig.INFO = "1".equals(config.getInfo("info", "1"));

		testRoomId = config.getInfo("room", testRoomId);
		// hmId was set from the old testRoomId when the class loaded, so it is set again to match
		// the configured room.
		hmId = testRoomId;
		testCSNumber = config.getInfo("csnumber", testCSNumber);
		recvThreadCount = (int)config.getInfoLong("recv", recvThreadCount);
		sendThreadCount = (int)config.getInfoLong("send", sendThreadCount);

		// The SDK threads are set up before the clients are built below.
		WeimiInstance.init(recvThreadCount, sendThreadCount);

		int generateAccount = (int) config.getInfoLong("generate", 0);
		int generateAccountStart = (int) config.getInfoLong("start", 0);

		// With generate at 0, each entry of the accounts section is udid and username (key) plus
		// password (value). Otherwise generate numbered accounts are made from start, each logging
		// in by device OAuth: start 100, generate 3 gives accounts 100, 101 and 102 with udids
		// device_test_100 and so on.
		if (generateAccount == 0) {
			Profile.Section accounts = config.getAccount();
			int i = 0;
			for (Map.Entry<String, String> entry : accounts.entrySet()) {
				IMClient c = new IMClient("" + i++, entry.getKey());
				cc.reg(c, entry.getKey(), entry.getValue());
			}
		} else {
			for (int i = generateAccountStart; i < (generateAccountStart + generateAccount); i++) {
				IMClient c = new IMClient("" + i, "device_test_" + i);
				cc.reg(c, "" + i, "udid");
			}
		}

		cc.finish();

		String cmd = null;
		Console cnsl = null;
		cnsl = System.console();
		// Without a console the thread sleeps until it is interrupted, so the shutdown steps below
		// run only then.
		if (cnsl != null) {

			cmds.put("help", new ConsoleCommand() {
				@Override
				public void run(String param) {
					for (String s : cmds.keySet()) {
						System.out.println(s);
					}
				}
			});

			cmds.put("debug", new ConsoleCommand() {
				@Override
				public void run(String param) {
					DebugConfig.DEBUG = !DebugConfig.DEBUG;
					System.out.println("debug=" + (DebugConfig.DEBUG ? "on" : "off"));
				}
			});

			cmds.put("infolog", new ConsoleCommand() {
				@Override
				public void run(String param) {
					DebugConfig.INFO = !DebugConfig.INFO;
					System.out.println("info=" + (DebugConfig.INFO ? "on" : "off"));
				}
			});
			cmds.put("loop", new ConsoleCommand() {
				@Override
				public void run(String param) {
					runTestSend(toInt(param, 1000));
				}
			});
			cmds.put("stop", new ConsoleCommand() {
				@Override
				public void run(String param) {
					stopTest();
				}
			});

			// "count,delay" sends to the test room and "count,delay,target" sends to a single
			// target, each on the test thread; the delay defaults to 1000 when blank.
			cmds.put("runsend", new ConsoleCommand() {
				@Override
				public void run(String param) {
					runTest(new Runnable() {

						@Override
						public void run() {
							if (param != null) {
								String v[] = param.split(",");
								if (v.length == 2) {
									runTestSend2(testRoomId, ConvType.room, toInt(v[0]), toInt(v[1], 1000));
								} else if (v.length == 3) {
									runTestSend2(v[2], ConvType.single, toInt(v[0]), toInt(v[1], 1000));
								}
							} else {
				                runTestSend2(testRoomId, ConvType.room, 1, 0);
							}
						}});
				}
			});

			// "target,text" and "target,text,ext" are split; any other param is used whole as the
			// target with the text "hello".
			cmds.put("send", new ConsoleCommand() {
				@Override
				public void run(String param) {
					if (param == null) {
						return;
					}
					if (clients.isEmpty()) {
						return;
					}
					int id = new Random().nextInt(clients.size());
					IMClient c = clients.get(id);
					String v[] = param.split(",");
					if (v.length == 2) {
						c.sendSingleMessage(v[0], v[1], null);
					} else if (v.length == 3) {
						c.sendSingleMessage(v[0], v[1], v[2]);
					} else {
						// only the target id given
						c.sendSingleMessage(param, "hello", null);
					}
				}
			});
			// "target,ext" sends to that single target with ext; any other param is used whole as
			// the target.
			cmds.put("audio", new ConsoleCommand() {
                @Override
                public void run(String param) {
                    if (clients.isEmpty()) {
                        return;
                    }
                    int id = new Random().nextInt(clients.size());
                    IMClient c = clients.get(id);
                    if (param != null) {
                        String v[] = param.split(",");
                        if (v.length == 2) {
                            c.sendAudio(v[0], ConvType.single, v[1]);
                        } else {
                            c.sendAudio(param, ConvType.single, null);
                        }
                    } else {
                        c.sendAudio(testRoomId, ConvType.room, null);
                    }
                }
            });
            cmds.put("image", new ConsoleCommand() {
                @Override
                public void run(String param) {
                    if (clients.isEmpty()) {
                        return;
                    }
                    int id = new Random().nextInt(clients.size());
                    IMClient c = clients.get(id);
                    if (param != null) {
                        String v[] = param.split(",");
                        if (v.length == 2) {
                            c.sendImage(v[0], ConvType.single, v[1]);
                        } else {
                            c.sendImage(param, ConvType.single, null);
                        }
                    } else {
                        c.sendImage(testRoomId, ConvType.room, null);
                    }
                }
            });
			
			cmds.put("count", new ConsoleCommand() {
                @Override
                public void run(String param) {
                    System.out.println("cients count=" + clients.size());
                }
            });

			// Each client joins the test room after a pause of param ms (100 by default), and the
			// total time is printed at the end.
			cmds.put("enter", new ConsoleCommand() {
				@Override
				public void run(String param) {
					runTest(new Runnable() {

						@Override
						public void run() {
							int delay = toInt(param, 100);
							long startTime = System.currentTimeMillis();
							System.out.println("enter room id=" + testRoomId + " delay=" + delay);
							for (IMClient c : clients) {
								sleep(delay);
								c.enterRoom(testRoomId);
							}
							System.out.println("enter room id=" + testRoomId + " time=" + (System.currentTimeMillis() - startTime));
						}});
				}
			});
			cmds.put("leave", new ConsoleCommand() {
				@Override
				public void run(String param) {
					final int delay = toInt(param, 100);
					runTest(new Runnable() {

						@Override
						public void run() {
							System.out.println("leave room id=" + testRoomId);
							for (IMClient c : clients) {
								sleep(delay);
								c.leaveRoom(testRoomId);
							}
						}});
				}
			});
			// An empty param keeps the room. A new room also becomes the history target and
			// restarts its timeline.
			cmds.put("setroom", new ConsoleCommand() {
				@Override
				public void run(String param) {
				    if (param.length() > 0) {
				        testRoomId = param;
                        hmId = param;
                        hmboxTimeLine = 0;
				    }
					System.out.println("set room id=" + testRoomId);
				}
			});
			cmds.put("createroom", new ConsoleCommand() {
                @Override
                public void run(String param) {
                    if (clients.size() > 0) {
                        int id = new Random().nextInt(clients.size());
                        IMClient c = clients.get(id);
                        c.createRoom();
                    }
                }
            });
			// The first value is the first argument to downloadAllFile and the optional second is
			// the save path, which defaults to /tmp/1.png.
			cmds.put("getfile", new ConsoleCommand() {
                @Override
                public void run(String[] param) {
                    if (clients.size() > 0 && param.length > 0) {
                        int id = new Random().nextInt(clients.size());
                        IMClient c = clients.get(id);
                        try {
                            if (param.length > 1) {
                                c.getWeimiInstance().downloadAllFile(param[0], param[1], 2000);
                            }
                            else {
                                c.getWeimiInstance().downloadAllFile(param[0], "/tmp/1.png", 2000);
                            }
                        } catch (WChatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

			// A non-empty param restarts the timeline at 0; "0" keeps the current target, and
			// anything else becomes the new target. With no param the query continues from
			// hmboxTimeLine, paging further back.
			cmds.put("hm", new ConsoleCommand() {
                @Override
                public void run(String param) {
                    if (param != null && param.length() > 0) {
                        hmboxTimeLine = 0;
                        if (!param.equals("0"))
                            hmId = param;
                    }
                    if (clients.size() > 0) {
                        int id = new Random().nextInt(clients.size());
                        IMClient c = clients.get(id);
                        c.getHM();
                    }
                }
            });

			cmds.put("csnumber", new ConsoleCommand() {
				@Override
				public void run(String param) {
					if (param.length() > 0) {
						testCSNumber = param;
					}
					System.out.println("set cs id=" + testCSNumber);
				}
			});

			cmds.put("csin", new ConsoleCommand() {
                @Override
                public void run(String param) {
                    if (clients.size() > 0) {
                        int id = new Random().nextInt(clients.size());
                        IMClient c = clients.get(id);
                        c.customerServiceEvent(true);
                        System.out.println("cs enter id=" + testRoomId);
                    }
                }
            });
			cmds.put("csout", new ConsoleCommand() {
                @Override
                public void run(String param) {
                    if (clients.size() > 0) {
                        int id = new Random().nextInt(clients.size());
                        IMClient c = clients.get(id);
                        c.customerServiceEvent(false);
                        System.out.println("cs enter id=" + testRoomId);
                    }
                }
            });
            // A blank or bad param becomes 0, which picks the question action.
            cmds.put("csaction", new ConsoleCommand() {
                @Override
                public void run(String param) {
                    if (clients.size() > 0) {
                        int id = new Random().nextInt(clients.size());
                        IMClient c = clients.get(id);
                        c.customerServiceAction(toInt(param, 0));
                    }
                }
            });
            cmds.put("cssend", new ConsoleCommand() {
                @Override
                public void run(String param) {
                    if (clients.size() > 0) {
                        int id = new Random().nextInt(clients.size());
                        IMClient c = clients.get(id);
                        c.customerServiceSend(param);
                    }
                }
            });
            cmds.put("csimage", new ConsoleCommand() {
                @Override
                public void run(String param) {
                    if (clients.isEmpty()) {
                        return;
                    }
                    int id = new Random().nextInt(clients.size());
                    IMClient c = clients.get(id);
                    c.sendImage(testCSNumber, ConvType.single, null);
                }
            });

			// Text before the first ':' is the command name and text after it is the param, so
			// "runsend:50,200" runs runsend with "50,200". A line with no colon gives an empty
			// param, and "quit" cancels the timer and leaves the loop.
			while (true) {
				cmd = cnsl.readLine(">");
				if (cmd == null || cmd.length() == 0) {
					continue;
				}
				int index = cmd.indexOf(':');
				String param = "";
				if (index != -1) {
					param = cmd.substring(index + 1);
					cmd = cmd.substring(0, index);
				}

				if ("quit".equals(cmd)) {
					if (timer != null) {
						timer.cancel();
					}
					break;
				}

				ConsoleCommand c = cmds.get(cmd);
				if (c != null) {
					c.run(param);
				} else {
					System.out.println("unknown cmd:" + cmd);
				}
			}

		} else {
			try {
				while (true) {
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
			}
		}
		
		// The test thread is stopped before the logouts so no test loop is still sending; then
		// each client logs out and the SDK stops last.
		stopTest();
		System.out.println("=====exit=====");
		for (IMClient c : clients) {
            c.stop();
        }
		WeimiInstance.stop();

	}

	/**
	 * null or empty input returns def. Input that fails to parse prints a stack trace and also
	 * returns def, so "abc" gives def.
	 */
	static int toInt(String s, int def) {
		int result = def;
		if (s != null && s.length() > 0) {
			try {
				result = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	static int toInt(String s) {
		return toInt(s, 0);
	}

}
