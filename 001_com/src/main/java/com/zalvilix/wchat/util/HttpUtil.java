/*
 * Keeps TCP connections open to a server for many ManagerCenter sessions, sending framed requests
 * and decoding framed replies. Callers queue messages with putMessage. A single ClientSend thread
 * routes each message to its session's BufferSocketChannel, where one pool task at a time writes
 * the messages in order as a 6-byte header (version, command, 4-byte length) plus body. start
 * connects a session and hands its socket round-robin to one of the ClientReceive selector
 * threads, whose DataReader rebuilds frames across reads and passes parsed packets to a
 * ResponseProcessor. The static queues, maps, pools and closeExit flag are shared by all instances
 * and threads. init must run before any start, and exit stops all of it.
 */
package com.zalvilix.wchat.util;

import com.zalvilix.wchat.handler.ResponseProcessor;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.SendBackMessage;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protocol.Weimi;

import java.io.RandomAccessFile;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.NamedArg;

public class HttpUtil {

	/**
	 * Channel most recently opened by start(address); it is volatile because that method may run
	 * on the reconnect pool thread.
	 */
	private volatile SocketChannel socketChannel;
	private final ManagerCenter managerCenter;

    /**
     * The one thread running ClientSend, created by init and joined by exit.
     */
    private static Thread sendQueueThread = null;
	/**
	 * Counter for round-robin assignment; each successful connect takes the value modulo
	 * receiveThreadCount and then increments it.
	 */
	static int receiveThreadIndex = 0;
	/**
	 * Also acts as the initialized marker: while it is 0, the constructor calls init(1,1).
	 */
	static int receiveThreadCount = 0;
	static ArrayList<ClientReceive> receivers = new ArrayList<ClientReceive>();
	public static ExecutorService sendThreadPool;
	public static ExecutorService reConnThreadPool;
	/**
	 * Set only by exit; the sender loop, the receiver loops and sendData all stop when they see
	 * it.
	 */
	private static volatile boolean closeExit = false;

	static void DebugLog(String txt) {
		if (DebugConfig.DEBUG) {
			System.out.println(txt);
		}
	}

	static void InfoLog(String txt) {
		if (DebugConfig.INFO) {
			System.out.println(txt);
		}
	}

	/**
	 * Errors print unconditionally, while debug and info output depend on the DebugConfig flags.
	 */
	static void ErrorLog(String txt) {
		System.out.println(txt);
	}

	/**
	 * Pairs a message with the session whose socket must carry it; the sender finds the channel by
	 * using the ManagerCenter as the key.
	 */
	static class MessageContext {
		MessageEntity message;
		ManagerCenter managerCenter;

		public MessageContext(ManagerCenter mc, MessageEntity msg) {
			this.managerCenter = mc;
			this.message = msg;
		}
	}

	/**
	 * Per-connection outbound queue plus a running flag. The flag lets at most one pool task drain
	 * a channel at a time, so its frames go out in queue order and never interleave on the socket.
	 * q is guarded by this object's monitor.
	 */
	static class BufferSocketChannel {
		final SocketChannel socket;
		AtomicBoolean running = new AtomicBoolean(false);
		final String chanName;
		LinkedList<MessageContext> q = new LinkedList<>();

		BufferSocketChannel(String name, SocketChannel chan) {
			socket = chan;
			chanName = name;
		}

		/**
		 * Compare-and-set from false to true: only the caller that wins may start draining.
		 */
		boolean tryStart() {
			return running.compareAndSet(false, true);
		}

		void end() {
			running.set(false);
		}

		public String getName() {
			return chanName;
		}

		public synchronized void put(MessageContext context) {
			q.add(context);
		}

		/**
		 * Returns null when the queue is empty, which ends the drain loop in ClientSend.
		 */
		synchronized MessageContext get() {
			return q.isEmpty() ? null : q.pop();
		}

		public synchronized int size() {
			return (q.size());
		}

	}

	/**
	 * Outgoing messages from all sessions, consumed only by the ClientSend thread.
	 */
	private static LinkedBlockingQueue<MessageContext> messageQ = new LinkedBlockingQueue<>();
	/**
	 * One entry per session, replaced by each successful start and removed when a write fails.
	 */
	private static Map<ManagerCenter, BufferSocketChannel> socketMap = new ConcurrentHashMap<>();
	private static Map<BufferSocketChannel, List<MessageContext>> busyMessageQ = new HashMap<>();
	/**
	 * Frame header is 1 + 1 + 4 = 6 bytes; the length is a big-endian int (ByteBuffer default), so
	 * a 100-byte body becomes a 106-byte frame.
	 */
	private static final byte protocolVersion = 2;
	private static final byte command = 0;
	private static final int versionLength = 1;
	private static final int commandLength = 1;
	private static final int lengthLength = 4;

	/**
	 * Only enqueues; the actual write happens later on the sender and pool threads.
	 */
	public static void putMessage(ManagerCenter mc, MessageEntity msg) throws InterruptedException {
		messageQ.put(new MessageContext(mc, msg));
	}

	/**
	 * Each ClientReceive starts its own selector thread as it is constructed, so the receivers are
	 * running once this returns.
	 */
	public static void init(int recvThreadCount, int sendThreadCount) {
		InfoLog("init socket thread r=" + recvThreadCount + " s=" + sendThreadCount);
		receiveThreadCount = recvThreadCount;
		sendThreadPool = Executors.newFixedThreadPool(sendThreadCount);
		sendQueueThread = new Thread(new ClientSend());
		sendQueueThread.start();

		for (int i = 0; i < receiveThreadCount; i++) {
			receivers.add(new ClientReceive());
		}
	}

	public static void exit() {
		// Requests already queued, such as the logouts, go out before the sender stops.
		long end = System.currentTimeMillis() + 2000;
		try {
			while (!messageQ.isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			sendThreadPool.shutdown();
			sendThreadPool.awaitTermination(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		// Set before the interrupt so the sender, woken from take, leaves its loop instead of
		// waiting on the queue again.
		closeExit = true;
		sendQueueThread.interrupt();
		try {
			sendQueueThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sendThreadPool.shutdown();
		if (reConnThreadPool!=null) {
			reConnThreadPool.shutdown();
		}

		// Closing each selector wakes a worker blocked in select; with closeExit set or the
		// selector closed its loop ends, so the joins below can return.
		for (int i = 0; i < receiveThreadCount; i++) {
			receivers.get(i).close();
		}

		for (int i = 0; i < receiveThreadCount; i++) {
			receivers.get(i).stop();
		}
	}

	/**
	 * wChatStore is not kept here; the first instance sets up one receiver and one sender thread
	 * if init has not run yet.
	 */
	HttpUtil(ManagerCenter managerCenter, WChatStore wChatStore) {
		this.managerCenter = managerCenter;
		if (receiveThreadCount == 0) {
			init(1,1);//by default
		}
	}

	/**
	 * Only logs and marks the session disconnected; the socket itself is not closed here.
	 */
	public void stop() {
		DebugLog("Network Stop");
		WeimiNotice notice1 = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + "Network Stop", "");
		NotifyCenter.clientNotifyChannel.add(notice1);
		managerCenter.setConnected(false);
	}
	/**
	 * Runs the blocking connect on a single-thread pool, so attempts run one at a time in
	 * submission order. It returns true at once, and the real result reaches cb on that pool
	 * thread.
	 */
	boolean start(final InetSocketAddress address, final ConnectCallback cb){
		if (reConnThreadPool == null) {
			reConnThreadPool = Executors.newFixedThreadPool(1);
		}
		reConnThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				cb.onFinished(HttpUtil.this.start(address));
			}
		});
		return true;
	}
	/**
	 * Connects in blocking mode so connect waits for the result, then switches to non-blocking,
	 * which Selector.register requires. The channel's hashCode is stored in managerCenter; the
	 * sender later compares it through checkChannel.
	 */
	boolean start(InetSocketAddress address) {
		DebugLog("Network Start:" + address.toString());
		WeimiNotice notice1 = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + "Network Start:", "");
		NotifyCenter.clientNotifyChannel.add(notice1);
		managerCenter.setAuthHeader(true);

		try {
			WeimiNotice notice2 = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + address.toString(), "");
			NotifyCenter.clientNotifyChannel.add(notice2);
			socketChannel = SocketChannel.open();
			if (!socketChannel.connect(address)) {
				return false;
			}
			socketChannel.finishConnect();// wait connect
			socketChannel.configureBlocking(false);
			managerCenter.setConnectedChannel(socketChannel.hashCode());
			DebugLog("socket channel connected id=" + socketChannel.hashCode());

			// From here on, new messages for this session go to the new socket; anything still
			// queued on a previous BufferSocketChannel stays with that object.
			socketMap.put(managerCenter, new BufferSocketChannel(managerCenter.getUid(), socketChannel));

			// With two receivers, the first connection goes to receiver 0, the second to 1 and the
			// third to 0 again.
			receivers.get(receiveThreadIndex++ % receiveThreadCount).addChannel(managerCenter,
					managerCenter.getWChatStore(), socketChannel);

			return true;
		} catch (Exception e) {
			DebugLog("failed to connect " + e.getMessage());
			// Any failure closes the half-opened channel and reports false to the caller.
			if (socketChannel != null) {
				try {
					socketChannel.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return false;
		}
	}

	/**
	 * One selector and one worker thread. New channels are passed through pendingList and
	 * registered by the worker itself, because register blocks while another thread is inside
	 * select on the same selector.
	 */
	static class ClientReceive {
		private Selector selector;
		private Thread worker;

		static public class Pair<K, V> {
			private K key;
			private V value;

			public K getKey() {
				return key;
			}

			public V getValue() {
				return value;
			}

			public Pair(@NamedArg("key") K argK, @NamedArg("value") V argV) {
				this.key = argK;
				this.value = argV;
			}
		}
		/**
		 * Synchronized because connecting threads add to it while the worker removes from it.
		 */
		private List<Pair<SocketChannel, DataReader>> pendingList = Collections
				.synchronizedList(new ArrayList<Pair<SocketChannel, DataReader>>());

		ClientReceive() {
			try {
				selector = Selector.open();
				worker = new Thread(new RecvWorker());
				this.worker.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}

		/**
		 * Called by exit before stop, so the worker can leave its loop.
		 */
		void close(){
			try {
				selector.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Waits for the worker loop to end.
		 */
		void stop() {
			try {
				if (this.worker!=null) {
					this.worker.join();
					this.worker = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Building the DataReader marks the session connected. wakeup makes a worker blocked in
		 * select return, so the channel is registered now rather than after the 10-second timeout.
		 */
		void addChannel(ManagerCenter managerCenter, WChatStore wChatStore, SocketChannel socketChannel) {
			try {
				pendingList.add(new Pair<SocketChannel, DataReader>(socketChannel, new DataReader(managerCenter,wChatStore)));
				this.selector.wakeup();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		class RecvWorker implements Runnable {
			@Override
			public void run() {
				DebugLog("receiver " + Thread.currentThread() + " start!");
				WeimiNotice notice4 = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + "receiver start!", "");
				NotifyCenter.clientNotifyChannel.add(notice4);
				while (!closeExit) {
					try {
						// Each channel is registered with its DataReader as the attachment, which
						// is how the read path below finds the decoder for a key.
						while (!pendingList.isEmpty()) {
							Pair<SocketChannel, DataReader> c = pendingList.remove(0);
							c.getKey().register(selector, SelectionKey.OP_READ, c.getValue());
						}

						// The 10-second timeout makes the loop recheck closeExit and the pending
						// list at least that often.
						if (selector.select(10 * 1000) == 0) {
							continue;
						}

						Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
						while (iterator.hasNext()) {
							SelectionKey key = iterator.next();
							final DataReader dr = (DataReader) key.attachment();
							// The key must leave the selected set, or later selects would keep
							// reporting it.
							iterator.remove();
							if (!key.isValid()) {
								// select the invalid key, remove it
								SocketChannel socketChannel = (SocketChannel) key.channel();
								ErrorLog("remove the invalied socket " + socketChannel.toString());
								key.cancel();
								socketChannel.close();
							} else if (key.isReadable()) {
								final SocketChannel socketChannel = (SocketChannel) key.channel();
								// false means end of stream or a read or decode error; dealResult
								// has already closed the socket and marked the session
								// disconnected.
								if (dr.dealResult(socketChannel)) {
									key.interestOps(SelectionKey.OP_READ);
								} else {
									ErrorLog(dr.getName() + " socket close");
									key.cancel();
									socketChannel.close();
								}
							} else {
								ErrorLog("unhandle socket stats");
							}
						}
					} catch (Exception e) {
						// A failure on one channel, such as registering one the sender already
						// closed, leaves the other connections to be read.
						if (selector.isOpen()) {
							continue;
						}
						// Reached only once the selector is closed: posts a code-610 exception and
						// leaves the loop.
						WChatException wChatException = new WChatException("关闭退出", e, 610);
						WeimiNotice notice = new WeimiNotice(NoticeType.exception, wChatException, wChatException.getMessage());
						NotifyCenter.clientNotifyChannel.add(notice);
						break;
					}
				}
				// Runs whether the loop ended through closeExit or through the break.
				receiveThreadQuit();
			}
		}

		private void receiveThreadQuit() {
			InfoLog("receiver " + Thread.currentThread() + " exit");
			WeimiNotice notice1 = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + "接收线程退出 receiver stop", "");
			NotifyCenter.clientNotifyChannel.add(notice1);
		}

		/**
		 * Per-connection frame decoder. lastDataBuffer holds the trailing bytes of an incomplete
		 * frame from one read until the next.
		 */
		static class DataReader {
			private int readBufSize = 64 * 1024;
			private ByteBuffer lastDataBuffer = null;
			private ResponseProcessor responseProcessor;
			private ManagerCenter manager;
			/**
			 * Reused for every read, so at most 64 KiB is read per call.
			 */
			ByteBuffer receiveByteBuffer = ByteBuffer.allocate(readBufSize);

			public DataReader(ManagerCenter managerCenter, WChatStore wChatStore) {
				responseProcessor = new ResponseProcessor(managerCenter,wChatStore);
				managerCenter.setConnected(true);
				manager = managerCenter;
			}

			public String getName() {
				return manager.getUid();
			}

			/**
			 * A positive read is decoded. A 0-byte read only logs and keeps the channel. End of
			 * stream (-1) or any exception, including a WChatException from decode, closes the
			 * channel, marks the session disconnected and returns false.
			 */
			public boolean dealResult(SocketChannel socketChannel) {
				int readBytes = 0;
				try {
					receiveByteBuffer.clear();
					readBytes = socketChannel.read(receiveByteBuffer);
					if (readBytes > 0) {
						receiveByteBuffer.flip();
						decode(receiveByteBuffer);
					} else {
						InfoLog("socket channel read ret=" + readBytes);
					}
				} catch (Exception e) {
					if (DebugConfig.DEBUG) {
						e.printStackTrace();
					}
					readBytes = -1;
				}
				if (readBytes == -1) {
					InfoLog(manager.getUid() + " socket channel read error");
					try {
						socketChannel.close();
					} catch (IOException e) {
					}
					manager.setConnected(false);
					return false;
				}
				return true;
			}

			/**
			 * Prepends the leftover bytes, then decodes complete frames until one is incomplete or
			 * the data runs out. For example, 4 leftover bytes plus a 200-byte read give a
			 * 204-byte buffer.
			 */
			private void decode(ByteBuffer dataBuffer) throws WChatException {
				if (lastDataBuffer != null) {
					dataBuffer = mergeBuffer(lastDataBuffer, dataBuffer);
					lastDataBuffer = null;
				}
				while (true) {
					int oldPosition = dataBuffer.position();
					if (!decodeBuffer(dataBuffer)) {
						break;
					}
					if (!dataBuffer.hasRemaining()) {
						break;
					} else if (dataBuffer.position() == oldPosition) {
						throw new WChatException("数据解析移位错误", 613);
					}
				}
				if (dataBuffer.hasRemaining()) {
					// Copied because receiveByteBuffer is cleared and overwritten by the next
					// read.
					lastDataBuffer = copyBuffer(dataBuffer);
				}
			}

			/**
			 * Consumes the remaining bytes of both buffers into a new buffer that is flipped to
			 * read from its start.
			 */
			private ByteBuffer mergeBuffer(ByteBuffer buffer1, ByteBuffer buffer2) {
				ByteBuffer newBuffer = ByteBuffer.allocate(buffer1.remaining() + buffer2.remaining());
				newBuffer.put(buffer1);
				newBuffer.put(buffer2);
				newBuffer.flip();
				return newBuffer;
			}

			public ByteBuffer copyBuffer(ByteBuffer dataBuffer) {
				ByteBuffer newBuffer = ByteBuffer.allocate(dataBuffer.remaining());
				newBuffer.put(dataBuffer);
				newBuffer.flip();
				return newBuffer;
			}

			/**
			 * Returns false and leaves the position unchanged when the 6-byte header or the body
			 * is not all present yet. It throws on a wrong version or a length of 10 MiB
			 * (10,485,760 bytes) or more. Example: 50 bytes remaining with a header length of 100
			 * gives 50 < 106, so the position is restored and the bytes wait for the next read.
			 */
			private boolean decodeBuffer(ByteBuffer buffer) throws WChatException {
				int position = buffer.position();
				int length = buffer.remaining();
				// 小头再解析
				if (length < (versionLength + commandLength + lengthLength)) {
					// 进行缓存
					return false;
				}
				int version = buffer.get();
				@SuppressWarnings("unused")
				int command = buffer.get();
				int contentLength = buffer.getInt();
				if (version != HttpUtil.protocolVersion || contentLength >= 10 * 1024 * 1024) {
					throw new WChatException("数据解析位置错乱", 613);
				}
				// length counts from the frame start, so the header's 6 bytes are included in the
				// comparison.
				if (length >= versionLength + commandLength + lengthLength + contentLength) {
					try {
						byte[] contentArray = new byte[contentLength];
						buffer.get(contentArray);
						Weimi.WeimiPacket packet = Weimi.WeimiPacket.parseFrom(contentArray);
						responseProcessor.process(packet);
					} catch (Exception e) {
						// malformed packets are skipped
					}
					return true;
				} else {
					buffer.position(position);
					return false;
				}
			}
		}

	}

	/**
	 * Takes each queued message, puts it on its session's channel queue, and makes sure some pool
	 * task is draining that queue.
	 */
	static class ClientSend implements Runnable {
		@Override
		public void run() {
			DebugLog("sender queue " + Thread.currentThread() + " start!");
			WeimiNotice notice4 = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + "sender start!", "");
			NotifyCenter.clientNotifyChannel.add(notice4);
			MessageContext context = null;
			while (!closeExit) {
				try {
					// The interrupt from exit lands here; continue then rechecks closeExit.
					context = messageQ.take();
				} catch (InterruptedException e) {
					continue;
				}
				final BufferSocketChannel socketChannel = socketMap.get(context.managerCenter);
				// Messages for a session with no live connection (never started, or removed after
				// a failed write) are dropped.
				if (socketChannel == null) {
					InfoLog(context.managerCenter.getUid() + " no socket channel, message dropped");
					continue;
				}
				if (!context.managerCenter.checkChannel(socketChannel.socket.hashCode())) {
					// the socket has been reconnected
					InfoLog(context.managerCenter.getUid() + " the socket has been reconnected");
				}
				// Queued before tryStart so that whichever task holds the flag will find the
				// message.
				socketChannel.put(context);
				if (!socketChannel.tryStart()) {
					InfoLog(context.managerCenter.getUid() + " channel " + socketChannel + " busy, q=" + socketChannel.size());
					continue;
				}
				sendThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						// A message put after the last get but before end found the channel busy, so
						// the task takes it up itself unless a new task has already claimed the flag.
						do {
							while (sendMessage(socketChannel, socketChannel.get())) {
								;
							}
							socketChannel.end();
						} while (socketChannel.size() > 0 && socketChannel.tryStart());
					}
				});
			}
			sendThreadQuit();
		}

		/**
		 * Returns false only when there is no next message or a file chunk cannot be read, which
		 * ends the drain loop. The body is the entity's own bytes, or else a file chunk wrapped by
		 * WChatUtil.sendFile.
		 */
		private boolean sendMessage(BufferSocketChannel socketChannel, MessageContext context) {
			if (context == null) {
				return false;
			}
			WChatStore wChatStore = context.managerCenter.getWChatStore();

			ManagerCenter managerCenter = context.managerCenter;
			MessageEntity messageEntity = context.message;
			byte[] body = messageEntity.getHttpEntity();

			FileEntity fileEntity = messageEntity.getFileEntity();
			if (body == null && fileEntity != null) {
				DebugLog("send file:" + fileEntity.fileId + " index=" + fileEntity.fileIndex
						+ " limit=" + fileEntity.limit);
				byte[] sendBuf = new byte[fileEntity.sendBufLength];
				// File chunks are numbered from 1; each is read from its own place in the file, so
				// uploads on several connections and re-sent chunks don't share a stream.
				try (RandomAccessFile file = new RandomAccessFile(fileEntity.filePath, "r")) {
					// With a slice size of 1000, chunk 3 starts at byte 2000. readFully throws
					// EOFException, caught below, if fewer than sendBufLength bytes remain.
					file.seek((long) (fileEntity.fileIndex - 1) * managerCenter.getSliceSize());
					file.readFully(sendBuf);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				body = new WChatUtil(managerCenter, wChatStore).sendFile(fileEntity.fileIndex, fileEntity.limit, sendBuf, fileEntity.fileId);
			}

			ByteBuffer bb = ByteBuffer.allocate(versionLength + commandLength + lengthLength + body.length);
			bb.put(HttpUtil.protocolVersion);
			bb.put(HttpUtil.command);
			bb.putInt(body.length);
			bb.put(body);
			bb.flip();

			// Timers are set just before the write, so each timeout counts from the send.
			setTimers(wChatStore, messageEntity);
			sendData(managerCenter, messageEntity.getMsgId(), socketChannel,wChatStore, bb);
			return true;
		}

		/**
		 * A timeout starts when its request is sent: the entity's tag, else each message id it
		 * carries, is taken from timeoutList once. Unless the reply cancels the timer first, it
		 * posts a 601 exception.
		 */
		private void setTimers(final WChatStore wChatStore, MessageEntity messageEntity) {
			// A non-empty timeout tag takes precedence over the message ids.
			List<String> tags = messageEntity.getTimeoutTag() != null && !messageEntity.getTimeoutTag().isEmpty()
					? Collections.singletonList(messageEntity.getTimeoutTag()) : messageEntity.getMsgId();
			if (tags == null) {
				return;
			}
			for (final String tag : tags) {
				Integer timeout = wChatStore.timeoutList.remove(tag);
				// A missing or zero timeout means no timer for that tag.
				if (timeout == null || timeout == 0) {
					continue;
				}
				// The future is stored under its tag so the reply handling can cancel it; the
				// delay is in seconds.
				wChatStore.tagTimeList.put(tag, ManagerCenter.scheduledTimer.schedule(new Runnable() {
					@Override
					public void run() {
						WChatException exception = new WChatException(wChatStore.getAndRemoveMsgId(tag), 601);
						NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.exception, exception, exception.getMessage()));
						wChatStore.tagTimeList.remove(tag);
					}
				}, timeout, TimeUnit.SECONDS));
			}
		}

		/**
		 * The channel is non-blocking, so a write may send only part of the frame or nothing.
		 * After a zero-byte write it sleeps 20 ms times the attempt count (20, 40, 60 ms and so
		 * on) before trying again.
		 */
		private void sendData(ManagerCenter managerCenter,List<String> msgIds, BufferSocketChannel socketChannel,
							   WChatStore wChatStore, ByteBuffer bb) {
			int send = 0, remaining = bb.limit();
			int tryNum = 1;
			DebugLog("try to send date len=" + remaining);
			long startTime = System.currentTimeMillis();
			while (!closeExit && remaining > 0) {
				try {// write data
					// Only the task holding this channel's running flag writes here, so frames of
					// one connection never interleave.
					send = socketChannel.socket.write(bb);
				} catch (Exception e) {
					ErrorLog(socketChannel.getName() + " send failed, socket " + socketChannel.socket.toString());
					WChatException wChatException = new WChatException("网络异常，数据发送失败，重启网络", 610);
					WeimiNotice notice1 = new WeimiNotice(NoticeType.logging, "网络异常，数据发送失败，重启网络", "");
					NotifyCenter.clientNotifyChannel.add(notice1);
					WeimiNotice notice = new WeimiNotice(NoticeType.exception, wChatException, wChatException.getMessage());
					NotifyCenter.clientNotifyChannel.add(notice);
					try {
						socketChannel.socket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// With the mapping gone, the sender drops this session's messages until a new
					// start registers a socket.
					socketMap.remove(managerCenter);
					managerCenter.setConnected(false);
					// Nothing more was sent, so no finished notices follow.
					return;
				}
				if (send == 0) {
					try {
						Thread.sleep(20 * tryNum);
					} catch (InterruptedException e) {
						// An interrupt abandons the send without posting finished notices.
						return;
					}
				}
				remaining = remaining - send;
				// The position is derived from the bytes still to send: with 40 of 106 bytes sent,
				// remaining is 66 and the position is 40.
				bb.position(bb.limit() - remaining);
				DebugLog("has send:" + send + ";reminder:" + remaining + ";try time:" + tryNum);
				tryNum++;
			}
			DebugLog(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> send completed >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

			if (msgIds == null) {
				;
			} else if (msgIds.size() == 0) {
				;
			} else {
				// Each id, mapped through the store, gets a sendfinished notice. sendbacktime is 0
				// and there is no server id, because only the local write has completed.
				for (String msgId : msgIds) {
					msgId = wChatStore.getMsgId(msgId);
					SendBackMessage sendBackMessage = new SendBackMessage();
					sendBackMessage.withtag = msgId;
					sendBackMessage.sendbacktime = 0l;
					sendBackMessage.serverMsgId = null;
					WeimiNotice notice = new WeimiNotice(NoticeType.sendfinished, sendBackMessage, msgId);
					NotifyCenter.clientNotifyChannel.add(notice);
				}
				DebugLog("中间状态发送完成=====MsgId="+msgIds);
			}

			DebugLog("send date cost=" + (System.currentTimeMillis() - startTime));
		}

		/**
		 * Runs once the sender loop has ended on closeExit.
		 */
		void sendThreadQuit() {
			InfoLog("sender queue " + Thread.currentThread() + " exit");
			WeimiNotice notice1 = new WeimiNotice(NoticeType.logging, "发送线程退出 sender stop", "");
			NotifyCenter.clientNotifyChannel.add(notice1);
		}
	}

	/**
	 * Receives the result of the asynchronous start, called on the reconnect pool thread.
	 */
	interface ConnectCallback {
		void onFinished(boolean success);
	}
}
