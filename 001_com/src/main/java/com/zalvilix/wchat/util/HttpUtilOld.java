/*
 * Connects to a server over a non-blocking TCP channel and runs two threads on it. The send thread
 * takes queued messages from wChatStore.messageQ, reads file chunks where needed, frames each body
 * behind a six-byte header, arms per-message timeout timers and writes the frame. The receive
 * thread waits on the shared selector, reads bytes, rebuilds frames across reads, parses each body
 * as a Weimi.WeimiPacket and hands it to the ResponseProcessor. start must run first: it tears
 * down any running threads, connects with an eight-second wait and launches both threads. When
 * either thread exits it calls stop, which closes the selector and channel and marks the client
 * not connected.
 */
package com.zalvilix.wchat.util;

import com.zalvilix.wchat.countly.DataBaseManager;
import com.zalvilix.wchat.handler.ResponseProcessor;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.SendBackMessage;
import com.zalvilix.wchat.message.WChatException;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protocol.Weimi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class HttpUtilOld {

    /**
     * Shared by start, which waits on it for the connect, and the receive thread, which blocks on
     * it for reads; closing it in preStop makes the receiver's select throw
     * ClosedSelectorException.
     */
    private Selector selector;
    /**
     * Volatile because stop may set it to null on one thread while the send thread is writing to
     * it.
     */
    private volatile SocketChannel socketChannel;

    private ResponseProcessor responseProcessor = null;
    private final WChatStore wChatStore;
    private final ManagerCenter managerCenter;

    HttpUtilOld(ManagerCenter managerCenter, WChatStore wChatStore) {
        this.managerCenter = managerCenter;
        this.wChatStore = wChatStore;
        responseProcessor = new ResponseProcessor(managerCenter, wChatStore);
    }

    /**
     * Interrupts the sender only while its flag says it runs; the interrupt breaks its blocking
     * take so it exits. It then closes the selector and the channel and pauses 100 ms.
     */
    private void preStop() throws Exception {
        if (!isSendThreadQuit.get()) {
            sendThread.interrupt();
        }
        if (null != selector && selector.isOpen()) {
            selector.close();
        }

        if (null != socketChannel && socketChannel.isOpen()) {
            socketChannel.close();
            socketChannel = null;
        }
        Thread.sleep(100);
    }

    /**
     * Can be reached from start, the sender or the receiver, possibly more than once; exceptions
     * from preStop are swallowed so the quit flags and the connected state are still reset.
     */
    public void stop() {
        if (DebugConfig.DEBUG)
            System.out.println("Network Stop");
        WeimiNotice notice = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + "Network Stop", "");
        NotifyCenter.clientNotifyChannel.add(notice);
        try {
            preStop();
        } catch (Exception e) {
        }
        isSendThreadQuit.compareAndSet(false, true);
        isReceiveThreadQuit.compareAndSet(false, true);
        managerCenter.setConnected(false);
    }

    /**
     * Returns true only when the connect completed and both threads were started; a connect
     * timeout or any exception calls stop and returns false.
     */
    boolean start(InetSocketAddress address) {
        // stop network relative task
        if (!(isSendThreadQuit.get() && isReceiveThreadQuit.get())) {
            stop();
        }
        if (DebugConfig.DEBUG)
            System.out.print("Network Start:" + address.toString());

        WeimiNotice notice = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + "Network Start:", "");
        NotifyCenter.clientNotifyChannel.add(notice);

        managerCenter.setAuthHeader(true);

        boolean isConnected = true;

        try {
            selector = Selector.open();
            socketChannel = SocketChannel.open();
            socketChannel.configureBlocking(false);
            // In non-blocking mode connect returns at once; completion is detected through
            // OP_CONNECT on the selector below.
            socketChannel.connect(address);
            WeimiNotice notice1 = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + address.toString(), "");
            NotifyCenter.clientNotifyChannel.add(notice1);
            socketChannel.register(selector, SelectionKey.OP_CONNECT);

            long timeout = 8000; // 8s
            // select returns 0 when nothing is ready within 8000 ms, which is treated as a failed
            // connect.
            if (selector.select(timeout) <= 0) {
                isConnected = false;
                stop();
                return isConnected;
            }
            Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
            while (iterator.hasNext()) {
                SelectionKey selectionKey = iterator.next();
                iterator.remove();
                if (selectionKey.isConnectable()) {
                    // Switching the key to OP_READ is what later wakes the receive thread's select
                    // when data arrives.
                    selectionKey.interestOps(SelectionKey.OP_READ);
                }

            }
            // Completes the connect; if it was refused this throws and the catch below returns
            // false.
            socketChannel.finishConnect();

            sendThread = new Thread(new ClientSend());
            sendThread.start();
            // Flags go from true to false only once each thread has been started.
            isSendThreadQuit.compareAndSet(true, false);

            receiverThread = new Thread(new ClientReceive());
            receiverThread.start();
            isReceiveThreadQuit.compareAndSet(true, false);

            managerCenter.setConnected(true);
            return isConnected;
        } catch (Exception e) {
            isConnected = false;
            stop();
            return isConnected;
        }
    }

    /**
     * True means the thread is not running; both start true, so the first start skips stop.
     */
    AtomicBoolean isSendThreadQuit = new AtomicBoolean(true);
    AtomicBoolean isReceiveThreadQuit = new AtomicBoolean(true);

    private Thread sendThread;
    private Thread receiverThread;

    /**
     * Written in every outgoing frame and required of every incoming frame.
     */
    private byte protocolVersion = 0x02;

    // device type
    private byte command = 0x00;

    // header total length
    private int versionLength = 1;
    private int commandLength = 1;
    private int lengthLength = 4;
    /**
     * Six bytes: version, command and a four-byte body length, so a 100-byte body gives a 106-byte
     * frame.
     */
    private int headerLength = versionLength + commandLength + lengthLength;

    // send message queue
    class ClientSend implements Runnable {

        /**
         * Holds the open stream of the file being sent, across passes of the send loop.
         */
        FileInputStream fis = null;

        @Override
        public void run() {
            if (DebugConfig.DEBUG)
                System.out.println("sender start!");
            WeimiNotice notice = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + "sender start!", "");
            NotifyCenter.clientNotifyChannel.add(notice);

            byte[] body = null;
            MessageEntity messageEntity = null;
            while (true) {
                try {
                    // Blocks until a message is queued; an interrupt from preStop ends the thread
                    // here.
                    messageEntity = wChatStore.messageQ.take();
                    body = messageEntity.getHttpEntity();
                } catch (InterruptedException e) {
                    if (DebugConfig.DEBUG)
                        System.out.println("发送队列被中断");
                    sendThreadQuit();
                    return;
                }

                // File chunks must arrive in order on this one thread. Index 1 opens the stream,
                // and index == limit reads the last chunk and closes it. The stream is kept in a
                // field across loop passes, so chunks from two files must not be interleaved. A
                // chunk that cannot be read is not sent; a missing file is reported with 606.
                FileEntity fileEntity = messageEntity.getFileEntity();
                // A message with no body but a file entity is one chunk of a file; any other
                // message is sent as its body.
                if (body == null && fileEntity != null) {
                    byte[] sendBuf = new byte[fileEntity.sendBufLength];
                    try {
                        if (fileEntity.fileIndex == 1) {
                            fis = new FileInputStream(new File(fileEntity.filePath));
                            fis.read(sendBuf);
                        } else {
                            if (fileEntity.fileIndex == fileEntity.limit) {
                                fis.read(sendBuf);
                                fis.close();
                                fis = null;
                            } else {
                                fis.read(sendBuf);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        WChatException exception = new WChatException(wChatStore.getMsgId(messageEntity.getTimeoutTag()), e, 606);
                        WeimiNotice noticeFile = new WeimiNotice(NoticeType.exception, exception, exception.getMessage());
                        NotifyCenter.clientNotifyChannel.add(noticeFile);
                        continue;
                    } catch (Exception e) {
                        // On any other read failure the stream is closed and dropped and this
                        // chunk is skipped.
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException f) {
                            }
                            fis = null;
                        }
                        continue;
                    }

                    // The chunk bytes are wrapped with their index, chunk count and file id into
                    // the body that gets framed.
                    body = new WChatUtil(managerCenter, wChatStore).sendFile(fileEntity.fileIndex, fileEntity.limit, sendBuf, fileEntity.fileId);
                    sendBuf = null;
                }

                // ByteBuffer is big-endian by default, so the length goes out most significant
                // byte first; flip leaves position 0 and limit at the frame size.
                ByteBuffer bb = ByteBuffer.allocate(headerLength + body.length);

                bb.put(protocolVersion);
                bb.put(command);
                bb.putInt(body.length);
                bb.put(body);
                bb.flip();
                if (DebugConfig.DEBUG)
                    System.out.println("will send:" + bb.limit() + ";Connected:" + socketChannel.isConnected());

                String timeoutTag = messageEntity.getTimeoutTag();
                List<String> msgIds = messageEntity.getMsgId();
                // Timers are armed before the write. A non-empty timeoutTag takes precedence over
                // the msgIds. Each key is removed from timeoutList, so a timer is armed at most
                // once per key, and a stored timeout of 0 arms none.
                if (timeoutTag != null && (!timeoutTag.equals(""))) {
                    if (wChatStore.timeoutList.containsKey(timeoutTag)) {
                        int timeout = wChatStore.timeoutList.remove(timeoutTag);
                        if (timeout != 0) {
                            setTimer(timeoutTag, timeout);
                        }
                    }
                } else if (msgIds != null && msgIds.size() != 0) {
                    for (String msgId : msgIds) {
                        if (wChatStore.timeoutList.containsKey(msgId)) {
                            int timeout = wChatStore.timeoutList.remove(msgId);
                            if (timeout != 0) {
                                setTimer(msgId, timeout);
                            }
                        }
                    }
                }

                // A non-blocking write may accept fewer bytes than asked, or none. After a zero
                // write the loop sleeps 20 ms times the try number for tries 1 to 24 (20, 40 up to
                // 480 ms), then 100 ms times the try number (2500 ms at try 25). A write exception
                // reports code 610 and ends the sender, whose exit runs stop.
                int send = 0;// 发送成功数据
                int remaining = bb.limit();
                for (int tryNum = 1; remaining > 0; tryNum++) {
                    try {
                        send = socketChannel.write(bb);
                    } catch (Exception e) {
                        if (DebugConfig.DEBUG)
                            System.out.println("send failed，quit");
                        WChatException exception = new WChatException("网络异常，数据发送失败，重启网络", 610);

                        WeimiNotice notice1 = new WeimiNotice(NoticeType.logging, "网络异常，数据发送失败，重启网络", "");
                        NotifyCenter.clientNotifyChannel.add(notice1);

                        WeimiNotice noticeEx = new WeimiNotice(NoticeType.exception, exception, exception.getMessage());
                        NotifyCenter.clientNotifyChannel.add(noticeEx);
                        sendThreadQuit();
                        return;
                    }
                    if (send <= 0) {
                        if (tryNum < 25) {
                            try {
                                Thread.sleep(20 * tryNum);
                            } catch (InterruptedException e) {
                                sendThreadQuit();
                                return;
                            }
                        } else {
                            try {
                                Thread.sleep(100 * tryNum);
                            } catch (InterruptedException e) {
                                sendThreadQuit();
                                return;
                            }
                        }
                    }
                    remaining = remaining - send;
                    // The position is rebuilt from what is left. For a 106-byte frame with 40
                    // bytes written, remaining is 66 and the position is 40.
                    bb.position(bb.limit() - remaining);
                    if (DebugConfig.DEBUG)
                        System.out.println("has send:" + send + ";reminder:" + remaining + ";try time:" + tryNum);
                }
                if (DebugConfig.DEBUG)
                    System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> send completed >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

                if (managerCenter.CountlyEnable) {
                    // Traffic counts the whole frame, header included.
                    DataBaseManager.getInstance().updateTrafficData("chatreq", bb.limit());
                }
                // 如果有msgId数据则进行中间状态返回
                if (msgIds != null && msgIds.size() != 0) {
                    for (String msgId : msgIds) {
                        String withTag = wChatStore.getMsgId(msgId);
                        SendBackMessage result = new SendBackMessage();
                        result.withtag = withTag;
                        result.sendbacktime = 0L;
                        result.serverMsgId = null;
                        WeimiNotice noticeDone = new WeimiNotice(NoticeType.sendfinished, result, withTag);
                        NotifyCenter.clientNotifyChannel.add(noticeDone);
                    }

                    if (DebugConfig.DEBUG)
                        System.out.println("中间状态发送完成=====MsgId=" + msgIds);
                }
            }

        }

        /**
         * Sets the send flag before calling stop, so preStop does not interrupt this thread. It
         * closes any open file stream, then stop closes the channel and the selector, which also
         * ends the receiver.
         */
        void sendThreadQuit() {
            if (DebugConfig.DEBUG)
                System.out.println("sender stop");

            WeimiNotice notice2 = new WeimiNotice(NoticeType.logging, "发送线程退出 sender stop", "");
            NotifyCenter.clientNotifyChannel.add(notice2);

            isSendThreadQuit.compareAndSet(false, true);
            managerCenter.setConnected(false);
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            stop();
        }

        /**
         * Schedules the task on the shared scheduledTimer for timeout seconds and keeps its future
         * in tagTimeList under the tag. When it fires it posts a 601 exception carrying the id
         * taken and removed from the store, then drops its own tagTimeList entry.
         */
        private void setTimer(final String timeoutTag, int timeout) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    WChatException exception = new WChatException(wChatStore.getAndRemoveMsgId(timeoutTag),
                            601);
                    WeimiNotice notice = new WeimiNotice(NoticeType.exception, exception, exception.getMessage());
                    NotifyCenter.clientNotifyChannel.add(notice);
                    wChatStore.tagTimeList.remove(timeoutTag);
                }
            };
            wChatStore.tagTimeList.put(timeoutTag, ManagerCenter.scheduledTimer.schedule(task, timeout, TimeUnit.SECONDS));
        }
    }

    // response message queue
    class ClientReceive implements Runnable {
        /**
         * Size of the next read buffer; it adapts across dealResult calls for the life of this
         * receiver.
         */
        private int readBufSize = 1024;
        @Override
        public void run() {
            if (DebugConfig.DEBUG)
                System.out.println("receiver start!");

            WeimiNotice notice = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + "receiver start!", "");
            NotifyCenter.clientNotifyChannel.add(notice);

            try {
                while (true) {
                    // Blocks until the channel is readable; a selector closed by stop throws
                    // ClosedSelectorException and ends the loop.
                    selector.select();
                    Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
                    while (iterator.hasNext()) {
                        SelectionKey selectionKey = iterator.next();
                        iterator.remove();
                        if (selectionKey.isReadable()) {
                            SocketChannel sc = (SocketChannel) selectionKey.channel();
                            dealResult(sc);
                            // Read interest is set again after each readable event.
                            selectionKey.interestOps(SelectionKey.OP_READ);
                        }
                    }

                }

            } catch (ClosedSelectorException e) {
                WChatException exception = new WChatException("网络中断", e, 610);
                WeimiNotice notice1 = new WeimiNotice(NoticeType.exception, exception, exception.getMessage());
                NotifyCenter.clientNotifyChannel.add(notice1);
                if (DebugConfig.DEBUG)
                    System.out.println("当前接收线程关闭");
            } catch (Exception e) {
                WChatException exception = new WChatException("网络中断", e, 610);
                WeimiNotice notice1 = new WeimiNotice(NoticeType.exception, exception, exception.getMessage());
                NotifyCenter.clientNotifyChannel.add(notice1);
                e.printStackTrace();
                if (DebugConfig.DEBUG)
                    System.out.println("当前接收线程异常退出");
            }
            // Both the normal and the error exit reach this, so the flags and the connection are
            // always reset.
            receiveThreadQuit();

        }

        private void receiveThreadQuit() {
            if (DebugConfig.DEBUG)
                System.out.println("receiver stop");

            isReceiveThreadQuit.compareAndSet(false, true);
            managerCenter.setConnected(false);
            // Partial frame bytes are dropped so they cannot carry into a later connection.
            dataBuffer = null;
            WeimiNotice notice2 = new WeimiNotice(NoticeType.logging, Thread.currentThread().getName() + "接收线程退出 receiver stop", "");
            NotifyCenter.clientNotifyChannel.add(notice2);
            stop();
        }

        /**
         * Reads into a buffer of the current readBufSize until read returns 0 or -1; a full buffer
         * makes the next read return 0, and the rest waits for the next select. The size change
         * applies to the next call: a read under half of the size halves it while it is 512 or
         * more (1024 to 512 to 256, which is the floor), and a read that fills it doubles it while
         * it is at most 25600 (16384 to 32768, the cap).
         */
        public void dealResult(SocketChannel socketChannel) throws WChatException {
            int readBytes = 0;
            ByteBuffer receiveByteBuffer = ByteBuffer.allocate(readBufSize);
            try {
                while ((readBytes = socketChannel.read(receiveByteBuffer)) > 0) {
                    // 数据批量量较小
                    if (readBytes * 2 < readBufSize && readBufSize >= 512) {
                        readBufSize = readBufSize >>> 1;
                        continue;
                    }
                    // 数据批量量较大
                    if (readBytes == readBufSize && readBufSize <= 25600) {
                        readBufSize = readBufSize << 1;
                    }
                }
            } catch (IOException e) {
                throw new WChatException("从网络中读取数据失败，网络中断，重启网络", e, 610);
            }
            // -1 means the peer closed the stream; the exception leaves run and ends the receiver.
            if (readBytes == -1) {
                throw new WChatException("接收socketChannel=-1，网络中断", 610);
            }

            decode(receiveByteBuffer);
            receiveByteBuffer = null;
        }

        // 一个网络包数据解析成三个部分：版本，命令，数据长度和数据
        ByteBuffer dataBuffer = null;

        /**
         * Flips the new bytes to read mode, joins them after any leftover, then decodes whole
         * frames until one is incomplete or no bytes remain. A decode that reports success without
         * moving the position throws 613. For a 106-byte frame followed by 10 bytes, the frame is
         * consumed and, if the second header promises a larger body, the 10 bytes are compacted to
         * position 0 and kept.
         */
        private void decode(ByteBuffer buffer) throws WChatException {
            buffer.flip();
            if (dataBuffer != null) {
                dataBuffer = mergeBuffer(buffer);
            } else {
                dataBuffer = buffer;
            }
            // 由于解析包时，不一定能整包被解析完，故数据后移的临界点需记录
            while (true) {
                int oldPosition = dataBuffer.position();
                if (!decodeBuffer(dataBuffer) || !dataBuffer.hasRemaining()) {
                    break;
                }
                if (dataBuffer.position() == oldPosition) {
                    throw new WChatException("数据解析移位错误", 613);
                }
            }
            if (dataBuffer.hasRemaining()) {
                if (dataBuffer.position() != 0) {
                    dataBuffer = dataBuffer.compact();
                    dataBuffer.flip();
                }
            } else {
                dataBuffer = null;
            }
            return;
        }

        /**
         * The leftover goes first and the new bytes after it, so stream order is kept; the result
         * is flipped ready for reading.
         */
        private ByteBuffer mergeBuffer(ByteBuffer byteBuffer) {
            ByteBuffer newBuffer = ByteBuffer.allocate(dataBuffer.remaining() + byteBuffer.remaining());
            newBuffer.put(dataBuffer);
            newBuffer.put(byteBuffer);
            byteBuffer = null;
            dataBuffer = null;
            newBuffer.flip();
            return newBuffer;
        }

        /**
         * Returns true after consuming one whole frame. It returns false when fewer than six bytes
         * remain, or when the body is incomplete, in which case the position is put back so the
         * header is read again next time. A wrong version or a length of 10485760 or more throws
         * 613.
         */
        private boolean decodeBuffer(ByteBuffer buffer) throws WChatException {
            int position = buffer.position();

            int length = buffer.remaining();
            // 包头不完成这跳出循环继续读取
            if (length < headerLength) {
                return false;
            }
            // 分割包头,获取当前解析的包长度
            int version = buffer.get();// ProtocolVersion
            buffer.get();// DeviceType
            int contentLength = buffer.getInt();// packetlength
            // 合法性检查
            if (version != protocolVersion || contentLength >= 10 * 1024 * 1024) {
                throw new WChatException("数据解析位置错乱", 613);
            }
            // 数据长度不够，等待下次读
            if (length >= headerLength + contentLength) {
                try {
                    byte[] b = new byte[contentLength];// 数据长度
                    buffer.get(b);
                    Weimi.WeimiPacket packet = Weimi.WeimiPacket.parseFrom(b);

                    responseProcessor.process(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                buffer.position(position);
                return false;
            }
        }
    }
}
