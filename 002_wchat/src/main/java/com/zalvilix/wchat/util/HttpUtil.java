/*
 * Runs a framed TCP client over one non-blocking SocketChannel. start connects, waiting up to 8
 * seconds, then launches a sender thread that drains wChatStore.messageQ and a receiver thread
 * that selects for reads. Each frame is a version byte, a command byte and a 4-byte length, then
 * the body. File entities are read chunk by chunk from disk and wrapped by WChatUtil.sendFile
 * before framing. The receiver gathers bytes across reads, cuts them into frames, parses each as a
 * Weimi.WeimiPacket for ResponseProcessor, and a failing thread flags itself quit, marks the
 * manager disconnected and asks it to reconnect later.
 */
package com.zalvilix.wchat.util;

import com.zalvilix.wchat.countly.DataBaseManager;
import com.zalvilix.wchat.handler.ResponseProcessor;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.SendBackMessage;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protocol.WChatMessage;
import com.zalvilix.wchat.protocol.Weimi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class HttpUtil {

	/** 解析响应，调用回调 */
	private static ResponseProcessor responseProcessor = new ResponseProcessor();

	/** 会话管理模块 */
	static WChatStore wChatStore = WChatStore.getWChatStore();

	/** 应用管理 */
	private static ManagerCenter managerCenter = ManagerCenter
			.getInstance();
	/**
	 * true means the thread is not running; start sets each flag to false after starting its
	 * thread, and every quit path and stop set it back to true.
	 */
	static AtomicBoolean isSendThreadQuit = new AtomicBoolean(true);
	static AtomicBoolean isReceiveThreadQuit = new AtomicBoolean(true);
	private static Selector selector;
	/**
	 * Volatile because start and preStop replace or null it while the sender thread reads it.
	 */
	private static volatile SocketChannel socketChannel;
	private static Thread sendThread;
	private static Thread receiverThread;
	/**
	 * Every outgoing header carries version 2 and command 0; the receiver rejects any other
	 * version and skips the command byte.
	 */
	private static byte protocolVersion = 2;
	private static byte command = 0;
	private static int versionLength = 1;
	private static int commandLength = 1;
	private static int lengthLength = 4;
	/**
	 * 1 + 1 + 4 = 6 header bytes in front of every body.
	 */
	private static int headerLength = versionLength
			+ commandLength + lengthLength;

	/**
	 * 发送线程工作
	 */
	static class ClientSend implements Runnable {
		@Override
		public void run() {
			if (DebugConfig.DEBUG) {
				System.out.println("sender start!");
			}
			WeimiNotice notice = new WeimiNotice(
					NoticeType.logging, Thread.currentThread()
							.getName()
							+ "sender start!", "");
			NotifyCenter.clientNotifyChannel.add(notice);
			FileInputStream fis = null;
			// The stream is kept across loop turns because each chunk of a file arrives as its own
			// queue entry.
			for (;;) {
				MessageEntity messageEntity = null;
				try {
					messageEntity = wChatStore.messageQ.take();
					// messageQ队列中的数据有两种：一种是已组装好的协议数据，
					// 另一种是文件实体FileEntity，分批读取其路径文件放入发送缓冲区
				} catch (InterruptedException e) {
					if (DebugConfig.DEBUG) {
						System.out.println(Thread.currentThread()
								.getName() + "发送队列被中断");
					}
					sendThreadQuit();
					break;
				}
				// A null body with a file entity marks a file chunk; anything else is sent as
				// already-built protocol bytes.
				byte[] body = messageEntity.getHttpEntity();
				FileEntity fileEntity = messageEntity.getFileEntity();
				if (body == null && fileEntity != null) {// 文件上传
					byte[] sendBuf = new byte[fileEntity.sendBufLength];
					try {
						// With limit 3, chunk 1 opens the stream and reads, chunk 2 only reads,
						// chunk 3 reads and closes; with limit 1 the first chunk opens, reads and
						// closes at once.
						if (fileEntity.fileIndex == 1) {
							// 文件第一次要打开文件流，最后一次要关闭文件流
							fis = new FileInputStream(new File(
									fileEntity.filePath));
							fis.read(sendBuf);
							if (fileEntity.fileIndex == fileEntity.limit) {
								fis.close();
								fis = null;
							}
						} else if (fileEntity.fileIndex == fileEntity.limit) {
							fis.read(sendBuf);
							fis.close();
							fis = null;
						} else {
							fis.read(sendBuf);
						}
					} catch (FileNotFoundException e2) {
						// A missing file also ends up in the 606 report below.
						sendBuf = null;
					} catch (Exception e) {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e1) {
							}
							fis = null;
						}
						sendBuf = null;
					}
					// A chunk that could not be read is not sent; the failure goes to the caller.
					if (sendBuf == null) {
						WChatException wChatException = new WChatException(
								"要发送的文件读取失败", 606);
						NotifyCenter.clientNotifyChannel.add(new WeimiNotice(
								NoticeType.exception, wChatException, wChatStore
										.getMsgId(messageEntity.getTimeoutTag())));
						continue;
					}
					body = WChatUtil.sendFile(fileEntity.fileIndex,
							fileEntity.limit, sendBuf, fileEntity.fileId);
					sendBuf = null;
				}
				// A 10-byte body gives a 16-byte buffer; after flip, position is 0 and limit 16.
				ByteBuffer bb = ByteBuffer.allocate(headerLength
						+ body.length);
				bb.put(protocolVersion);
				bb.put(command);
				bb.putInt(body.length);
				bb.put(body);
				bb.flip();
				if (DebugConfig.DEBUG) {
					System.out.println("will send:" + bb.limit()
							+ ";Connected:" + socketChannel.isConnected());
				}
				String timeoutTag = messageEntity.getTimeoutTag();
				String folderId = messageEntity.getFolderId();
				List<String> msgIds = messageEntity.getMsgId();
				// 为请求设置超时定时器，超时时间内没有收到sendback
				// 便认为请求已经超时，通过NotifyCenter发出WChatException
				if (timeoutTag != null && !timeoutTag.equals("")) {// 取出定时器
					if (wChatStore.timeoutList.containsKey(timeoutTag)) {
						int timeout = wChatStore.timeoutList
								.remove(timeoutTag);
						if (timeout != 0) {
							setTimer(folderId, timeoutTag, timeout);
						}
					}
				} else if (msgIds != null && msgIds.size() != 0) {
					for (String msgId : msgIds) {
						if (wChatStore.timeoutList.containsKey(msgId)) {
							int timeout = wChatStore.timeoutList
									.remove(msgId);
							if (timeout != 0) {
								setTimer(folderId, msgId, timeout);
							}
						}
					}
				}

				// A non-blocking write may take only part of the buffer or none of it. Each empty
				// write sleeps 20 ms × try number below try 25 and 100 ms × try number from 25 on.
				// Try 3 sleeps 60 ms; try 25 sleeps 2500 ms.
				int send = 0;
				int remaining = bb.limit();
				int tryNum = 1;
				while (remaining > 0) {
					try {
						send = socketChannel.write(bb);
					} catch (Exception e) {
						if (DebugConfig.DEBUG) {
							System.out.println("send failed，quit");
						}
						WChatException wChatException = new WChatException(
								"网络异常，数据发送失败，重启网络",
								610);
						WeimiNotice notice1 = new WeimiNotice(
								NoticeType.logging, "网络异常，数据发送失败，重启网络",
								"");
						NotifyCenter.clientNotifyChannel.add(notice1);
						WeimiNotice notice2 = new WeimiNotice(
								NoticeType.exception, wChatException,
								wChatException.getMessage());
						NotifyCenter.clientNotifyChannel.add(notice2);
						sendThreadQuit();
						return;
					}
					if (send <= 0) {
						if (tryNum >= 25) {
							try {
								Thread.sleep(100 * tryNum);
							} catch (InterruptedException e) {
								sendThreadQuit();
								return;
							}
						} else {
							try {
								Thread.sleep(20 * tryNum);
							} catch (InterruptedException e) {
								sendThreadQuit();
								return;
							}
						}
					}
					remaining -= send;
					// Position is rebuilt from what is left: limit 16 with 6 remaining puts it at
					// 10.
					bb.position(bb.limit() - remaining);
					if (DebugConfig.DEBUG) {
						System.out.println("has send:" + send
								+ ";reminder:" + remaining
								+ ";try time:" + tryNum);
					}
					tryNum++;
				}
				if (DebugConfig.DEBUG) {
					System.out
							.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> send completed >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				}

				if (managerCenter.CountlyEnable) {
					DataBaseManager.getInstance().updateTrafficData(
							"chat_request", bb.limit());
				}
				// Only after the whole frame is written does each msgId get a sendfinished notice,
				// with sendbacktime 0 and no server id.
				if (msgIds != null && msgIds.size() != 0) {
					for (String msgId : msgIds) {
						msgId = wChatStore.getMsgId(msgId);
						SendBackMessage sendBackMessage = new SendBackMessage();
						sendBackMessage.withtag = msgId;
						sendBackMessage.sendbacktime = 0;
						sendBackMessage.serverMsgId = null;
						WeimiNotice notice = new WeimiNotice(
								NoticeType.sendfinished, sendBackMessage,
								msgId);
						NotifyCenter.clientNotifyChannel.add(notice);
					}
					if (DebugConfig.DEBUG) {
						System.out.println("中间状态发送完成=====MsgId=" + msgIds);
					}
				}

			}
		}

		/**
		 * Shared quit path for the sender: logs, flips the flag back to quit, marks the manager
		 * disconnected and schedules a reconnect.
		 */
		private void sendThreadQuit() {
			if (DebugConfig.DEBUG) {
				System.out.println("sender stop");
			}
			WeimiNotice notice3 = new WeimiNotice(
					NoticeType.logging, "发送线程退出 sender stop", "");
			NotifyCenter.clientNotifyChannel.add(notice3);
			isSendThreadQuit.compareAndSet(false, true);
			managerCenter.setConnected(false);
			managerCenter.reConnectLater();
		}
		
		/**
		 * 为Request设置超时时间
		 * @param folderId 会话目录id
		 * @param timeoutTag 超时标记
		 * @param timeout 超时秒数
		 */
		private void setTimer(final String folderId, final String timeoutTag,
				int timeout) {
			// When it fires, the task drops the folder from syncFolder and reports 601 for the
			// tag. It then removes the tag's future and sends a 601 notice for every Meta still
			// queued in sendMeta for that folder.
			TimerTask task = new TimerTask() {
				public void run() {
					wChatStore.syncFolder.remove(folderId);
					WChatException wChatException = new WChatException(
							wChatStore
									.getAndRemoveMsgId(timeoutTag),
							601);
					WeimiNotice notice4 = new WeimiNotice(
							NoticeType.exception, wChatException,
							wChatException.getMessage());
					NotifyCenter.clientNotifyChannel.add(notice4);
					wChatStore.tagTimeList.remove(timeoutTag);

					if (folderId != null) {
						Queue<WChatMessage.Meta> sendQueue = wChatStore.sendMeta
								.remove(folderId);
						if (sendQueue != null) {
							for (WChatMessage.Meta m : sendQueue) {
								WChatException exception = new WChatException(
										wChatStore.getAndRemoveMsgId(m
												.getId()),
										601);
								WeimiNotice notice5 = new WeimiNotice(
										NoticeType.exception, exception,
										exception.getMessage());
								NotifyCenter.clientNotifyChannel.add(notice5);
							}
						}
					}
				}
			};

			ScheduledFuture<?> taskTimer = managerCenter.scheduledTimer
					.schedule(task, timeout, TimeUnit.SECONDS);
			// The future is stored under the tag; the task itself removes this entry when it runs.
			wChatStore.tagTimeList.put(
					timeoutTag, taskTimer);
		}
	}

	/** 接收线程工作 */
	static class ClientReceive implements Runnable {
		@Override
		public void run() {
			if (DebugConfig.DEBUG) {
				System.out.println("receiver start!");
			}

			WeimiNotice notice4 = new WeimiNotice(
					NoticeType.logging, Thread.currentThread()
							.getName()
							+ "receiver start!", "");
			NotifyCenter.clientNotifyChannel.add(notice4);
			try {
				for (;;) {
					// Blocks until the channel is readable; once preStop closes the selector this
					// call throws, and the catch below ends the thread.
					selector.select();
					Set<SelectionKey> keySet = selector
							.selectedKeys();
					Iterator<SelectionKey> iterator = keySet
							.iterator();
					while (iterator.hasNext()) {
						SelectionKey key = iterator.next();
						// Removing the key from the selected set keeps the next select from
						// reporting it again.
						iterator.remove();
						// 监测到读取事件
						if (key.isReadable()) {
							SocketChannel socketChannel = (SocketChannel) key
									.channel();
							dealResult(socketChannel);
							key.interestOps(SelectionKey.OP_READ);
						}
					}
				}
			} catch (Exception e) {
				WChatException wChatException = new WChatException(
						"网络中断", e,
						610);
				WeimiNotice exceptionNotice = new WeimiNotice(
						NoticeType.exception, wChatException,
						wChatException.getMessage());
				NotifyCenter.clientNotifyChannel.add(exceptionNotice);
				if (DebugConfig.DEBUG) {
					System.out.println(Thread.currentThread()
							.getName() + " 当前接收线程异常退出");

				}
				receiveThreadQuit();
				return;
			}
		}

		private void receiveThreadQuit() {
			if (DebugConfig.DEBUG) {
				System.out.println("receiver stop");
			}
			isReceiveThreadQuit.compareAndSet(false, true);
			managerCenter.setConnected(false);
			// Drops any partial frame still held between reads.
			dataBuffer = null;

			WeimiNotice notice3 = new WeimiNotice(
					NoticeType.logging, Thread.currentThread()
							.getName()
							+ "接收线程退出 receiver stop", "");
			NotifyCenter.clientNotifyChannel.add(notice3);
			managerCenter.reConnectLater();
		}

		/**
		 * Adapts to the traffic across calls. It is halved when a read fills under half of it
		 * (while at least 512) and doubled when a read fills it exactly (while at most 25600).
		 * Starting from 1024, it stays between 256 and 32768.
		 */
		private int readBufSize = 1024;

		/**
		 * Reads until the channel has nothing more or the buffer is full; bytes left in the socket
		 * come back on the next select. The last read decides the outcome: -1 means end of stream
		 * and raises 610, anything else hands the gathered bytes to decode.
		 */
		public void dealResult(SocketChannel socketChannel)
				throws WChatException {
			int readBytes = 0;
			ByteBuffer receiveByteBuffer = ByteBuffer
					.allocate(readBufSize);
			try {
				while ((readBytes = socketChannel
						.read(receiveByteBuffer)) > 0) {
					if (readBytes * 2 < readBufSize
							&& readBufSize >= 512) {// 不足容量的一半，减半
						readBufSize >>>= 1;
					} else if (readBytes == readBufSize
							&& readBufSize <= 25600) {// 够容量最大空间，
						// 扩大一倍
						readBufSize <<= 1;
					}
				}
			} catch (IOException e) {
				throw new WChatException(
						"从网络中读取数据失败，网络中断，重启网络", e,
						610);
			}
			if (readBytes == -1) {
				throw new WChatException("接收socketChannel=-1，网络中断",
						610);
			} else {
				decode(receiveByteBuffer);
			}
			receiveByteBuffer = null;
		}

		ByteBuffer dataBuffer = null;

		/**
		 * 根据协议进行解析
		 * @param buffer 本次读取的数据
		 * @throws WChatException 数据解析错误
		 */
		private void decode(ByteBuffer buffer)
				throws WChatException {
			// Flips to read mode, then joins the bytes onto any partial frame from earlier reads.
			buffer.flip();
			if (dataBuffer != null) {
				dataBuffer = mergeBuffer(buffer);
			} else {
				dataBuffer = buffer;
			}

			for (;;) {
				int oldPosition = dataBuffer.position();
				boolean result = decodeBuffer(dataBuffer);
				// Keeps cutting frames while one was taken and bytes remain. A success that did
				// not move the position raises 613 so the loop cannot spin.
				if (result && dataBuffer.hasRemaining()) {
					if (dataBuffer.position() == oldPosition) {
						throw new WChatException("数据解析移位错误",
								613);

					} else {
						continue;
					}
				} else {
					break;
				}
			}
			if (dataBuffer.hasRemaining()) {
				// compact moves the leftover bytes to the front and flip makes them readable
				// again. A partial header or body is kept this way for the next read, while an
				// empty buffer is dropped.
				if (dataBuffer.position() != 0) {
					dataBuffer = dataBuffer.compact();
					dataBuffer.flip();
				}
			} else {
				dataBuffer = null;
			}
		}

		/**
		 * Allocates exactly leftover plus new bytes, leftover first: 4 old bytes and 20 new give a
		 * 24-byte buffer read from position 0.
		 */
		private ByteBuffer mergeBuffer(ByteBuffer byteBuffer) {
			ByteBuffer newBuffer = ByteBuffer.allocate(dataBuffer
					.remaining()
					+ byteBuffer.remaining());

			newBuffer.put(dataBuffer);
			newBuffer.put(byteBuffer);
			byteBuffer = null;
			dataBuffer = null;
			newBuffer.flip();
			return newBuffer;
		}

		/**
		 * Returns false without consuming anything when fewer than 6 bytes are present or the body
		 * is incomplete. Returns true after taking one whole frame, and throws 613 when the
		 * version is not 2 or the length is 10 MiB or more. With 20 bytes on hand and a header
		 * saying 30, 36 are needed, so the position is rewound.
		 */
		private boolean decodeBuffer(
				java.nio.ByteBuffer buffer) throws WChatException {
			int position = buffer.position();
			int length = buffer.remaining();

			if (length < headerLength) {
				return false;
			}
			int version = buffer.get();
			buffer.get();
			int contentLength = buffer.getInt();
			if (version == protocolVersion
					&& contentLength < 10 * 1024 * 1024) {
				if (length >= headerLength + contentLength) {
					// Parse or callback failures are reported, but the frame's bytes are already
					// consumed and true is returned, so the stream stays aligned on the next
					// header.
					try {
						byte[] contentArray = new byte[contentLength];
						buffer.get(contentArray);
						Weimi.WeimiPacket packet = Weimi.WeimiPacket
								.parseFrom(contentArray);
						responseProcessor.process(packet);
					} catch (Exception e) {
						WChatException wChatException = new WChatException(
								"数据解析错误", e, 613);
						NotifyCenter.clientNotifyChannel.add(new WeimiNotice(
								NoticeType.exception, wChatException,
								wChatException.getMessage()));
					}
					return true;
				} else {
					buffer.position(position);
					return false;
				}
			} else {
				throw new WChatException("数据解析位置错乱",
						613);
			}
		}
	}

	/**
	 * 关闭网络链接
	 */
	private static void preStop() throws Exception {
		// Closing the selector wakes the receiver out of select(). The interrupt wakes the
		// sender out of take() or its retry sleep, and it is joined so no old sender is left to
		// drain the queue beside the next one.
		if (selector != null && selector.isOpen()) {
			selector.close();
		}
		// Nulled after closing so the next start opens a fresh channel.
		if (socketChannel != null && socketChannel.isOpen()) {
			socketChannel.close();
			socketChannel = null;
		}
		if (sendThread != null) {
			sendThread.interrupt();
			sendThread.join();
		}
		Thread.sleep(100);
	}

	/**
	 * Failures while closing are ignored; afterwards both flags read quit and the manager is
	 * marked disconnected in every case.
	 */
	public static void stop() {
		if (DebugConfig.DEBUG) {
			System.out.println(Thread.currentThread().getName()
					+ "Network Stop");
		}

		WeimiNotice notice4 = new WeimiNotice(
				NoticeType.logging, Thread.currentThread()
						.getName()
						+ "Network Stop", "");
		NotifyCenter.clientNotifyChannel.add(notice4);

		try {
			preStop();
		} catch (Exception e) {
		}
		isSendThreadQuit.compareAndSet(false, true);
		isReceiveThreadQuit.compareAndSet(false, true);
		managerCenter.setConnected(false);
	}

	/**
	 * 开启发送与接收线程，并链接到socket
	 * @param address socket的地址
	 * @return 是否连接成功
	 */
	static boolean start(InetSocketAddress address) {
		// A previous connection is torn down first only when a flag shows a thread still running.
		if (!isSendThreadQuit.get() || !isReceiveThreadQuit.get()) {
			stop();
		}
		if (DebugConfig.DEBUG) {
			System.out.print(Thread.currentThread().getName()
					+ "Network Start:" + address.toString());
		}
		WeimiNotice notice4 = new WeimiNotice(
				NoticeType.logging, Thread.currentThread()
						.getName()
						+ "Network Start:", "");
		NotifyCenter.clientNotifyChannel.add(notice4);
		managerCenter.setAuthHeader(true);
		try {
			selector = Selector.open();
			// 开启通道
			socketChannel = SocketChannel.open();
			// socket链接配置
			socketChannel.configureBlocking(false);
			// 链接
			socketChannel.connect(address);
			WeimiNotice notice5 = new WeimiNotice(
					NoticeType.logging, Thread.currentThread()
							.getName()
							+ address.toString(), "");
			NotifyCenter.clientNotifyChannel.add(notice5);
			socketChannel.register(selector,
					SelectionKey.OP_CONNECT);
			// Waits up to 8000 ms for the connect to become ready; nothing ready in that time
			// stops everything and returns false.
			int readyCount = selector.select(8000);
			if (readyCount > 0) {
				Iterator<SelectionKey> iterator = selector
						.selectedKeys().iterator();
				while (iterator.hasNext()) {
					SelectionKey key = iterator.next();
					iterator.remove();
					if (key.isConnectable()) {
						// Switching the key to read interest lets the receiver's select report
						// incoming data on the same selector.
						key.interestOps(SelectionKey.OP_READ);
					}
				}
				socketChannel.finishConnect();
				sendThread = new Thread(new ClientSend());
				sendThread.start();
				// The flags turn to running only after each thread has been started.
				isSendThreadQuit.compareAndSet(true,
						false);

				receiverThread = new Thread(new ClientReceive());
				receiverThread.start();
				isReceiveThreadQuit.compareAndSet(true,
						false);
			} else {
				HttpUtil.stop();
				return false;
			}
			managerCenter.setConnected(true);
			return true;
		} catch (Exception e) {
			HttpUtil.stop();
			return false;
		}
	}

}
