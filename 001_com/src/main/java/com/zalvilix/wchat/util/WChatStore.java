/*
 * Holds one chat session's shared state: packets received from the server, sync keys for each
 * folder, queues of metas waiting to be sent for each folder, pending file downloads and scheduled
 * timeout tasks for messages awaiting a receipt. Outgoing entities go through messageQ, whose put
 * hands them to HttpUtil.putMessage. Numeric tags map back to original message ids, so timeout
 * handling can report the original id. resetCurrentResources posts a notice for each cancelled
 * timeout, and clearWChatStore also drops received packets and sync keys.
 */
package com.zalvilix.wchat.util;

import com.zalvilix.wchat.message.FileMessage;
import com.zalvilix.wchat.message.NoticeType;
import com.zalvilix.wchat.message.NotifyCenter;
import com.zalvilix.wchat.message.WeimiNotice;
import com.zalvilix.wchat.protocol.WChatMessage;
import com.zalvilix.wchat.protocol.Weimi;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 保存wchat的session信息，包括发送队列，同步key
 *
 */
public class WChatStore {

    /**
     * 从服务器接收到的packet
     */
    public LinkedBlockingQueue<Weimi.WeimiPacket> syncBlockingQ = new LinkedBlockingQueue<Weimi.WeimiPacket>();
    /**
     * 应该发送回执的消息
     */
    public LinkedBlockingQueue<MessageEntity> messageQ1 = new LinkedBlockingQueue<MessageEntity>();

    /**
     * Wraps a blocking queue so that put and take go straight to it; setManager accepts a manager
     * but does nothing with it.
     */
    public static class QueueAdapter<E> {

        LinkedBlockingQueue<E> mq;

        QueueAdapter(LinkedBlockingQueue<E> q) {
            mq = q;
        }

        public void setManager(ManagerCenter m) {
        }

        public void put(E e) throws InterruptedException {
            mq.put(e);
        }

        public E take() throws InterruptedException {
            return mq.take();
        }
    }

    public static class QueueAdapter2 {

        ManagerCenter mc;

        /**
         * Each put passes the manager stored here, which is null until setManager is called.
         */
        public void setManager(ManagerCenter m) {
            mc = m;
        }

        public void put(MessageEntity msg) throws InterruptedException {
            HttpUtil.putMessage(mc, msg);
        }

        public MessageEntity take() throws InterruptedException {
            return null;
        }
    }

    /**
     * 需要发送给服务器的消息
     */
    public QueueAdapter2 messageQ = new QueueAdapter2();
    /**
     * Sync key for each folder id; sync() reads and writes it, folderSync() overwrites it, and
     * TAG_SYNC_KEY is stored for a folder that has no key yet.
     */
    public Map<String, String> syncKeys = new ConcurrentHashMap<String, String>();
    /**
     * 等待下载的文件
     */
    public Map<String, FileMessage> downloadFileMessage = new ConcurrentHashMap<String, FileMessage>();
    /**
     * 等待回执的消息列表和它们的超时任务
     */
    public Map<String, ScheduledFuture> tagTimeList = new ConcurrentHashMap<String, ScheduledFuture>();
    /**
     * 等待发送的消息
     */
    public Map<String, Queue<WChatMessage.Meta>> sendMeta = new ConcurrentHashMap<String, Queue<WChatMessage.Meta>>();

    /** Puts a folder's unsent metas back, ahead of any queued for it meanwhile. */
    public void putBackMeta(String folderId, Queue<WChatMessage.Meta> queue) {
        // put returns any queue stored for the folder since the caller took its queue out; those
        // metas are appended to the given queue, so the map again holds one queue for the folder.
        // For example, putting back [a, b] while [c] was queued leaves [a, b, c].
        Queue<WChatMessage.Meta> queued = sendMeta.put(folderId, queue);
        if (null != queued) {
            queue.addAll(queued);
        }
    }
    public Map<String, Integer> timeoutList = new ConcurrentHashMap<String, Integer>();
    /**
     * Maps a numeric tag to the original message id; getIncrementID(String) fills it, and getMsgId
     * and getAndRemoveMsgId read it.
     */
    public Map<Integer, String> msgIdList = new ConcurrentHashMap<Integer, String>();
    /**
     * 正在同步的folder
     */
    public Set<String> syncFolder = Collections.synchronizedSet(new HashSet<String>());
    /**
     * 处理过的离线通知信息
     */
    public Set<String> noticeFolder = Collections.synchronizedSet(new HashSet<String>());
    public Set<String> shieldGroupId = new HashSet<String>();
    public boolean firstRecieving;
    public boolean firstConnected;
    public String TAG_SYNC_KEY = "0";

    public WChatStore() {
        resetConnectionState();
    }

    /**
     * 重置标志位
     */
    public void resetConnectionState() {
        firstRecieving = false;
        firstConnected = false;
    }

    /**
     * 重置资源
     */
    public void resetCurrentResources() {
        // Removing entries while iterating a ConcurrentHashMap's keys does not throw; each timeout
        // is cancelled and its tag is turned back into the message id for the notice.
        for (String msgId : tagTimeList.keySet()) {
            ScheduledFuture t = tagTimeList.get(msgId);
            t.cancel(true);
            tagTimeList.remove(msgId);

            msgId = getAndRemoveMsgId(msgId);
            WeimiNotice notice = new WeimiNotice(NoticeType.networkInterruption, msgId, msgId);
            NotifyCenter.clientNotifyChannel.add(notice);
        }
        tagTimeList.clear();
        messageQ1.clear();
        downloadFileMessage.clear();
        syncFolder.clear();
        sendMeta.clear();
        noticeFolder.clear();
    }

    /**
     * Static, so tags are unique across all stores in the process.
     */
    private static final AtomicInteger mAtomicInteger = new AtomicInteger();

    private int getIncrementID() {
        return mAtomicInteger.incrementAndGet();
    }

    public String getIncrementID(String msgId) {
        // The first call in a process yields 50001 and records 50001 mapped to msgId.
        int id = getIncrementID() + 50000;
        msgIdList.put(id, msgId);
        return id + "";
    }

    public String getMsgId(String id) {
        String msgId = null;

        try {
            // A non-numeric id makes parseInt throw, and that id is returned unchanged, as is a
            // number with no mapping.
            msgId = msgIdList.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
        }

        return msgId == null ? id : msgId;
    }

    public String getAndRemoveMsgId(String id) {
        String msgId = null;

        try {
            msgId = msgIdList.remove(Integer.parseInt(id));
        } catch (NumberFormatException e) {
        }

        return msgId == null ? id : msgId;
    }

    public void clearWChatStore() {
        syncBlockingQ.clear();
        messageQ1.clear();
        syncKeys.clear();
        for (String msgId : tagTimeList.keySet()) {
            ScheduledFuture t = tagTimeList.get(msgId);
            t.cancel(true);
            tagTimeList.remove(msgId);
        }
        tagTimeList.clear();
        downloadFileMessage.clear();
        syncFolder.clear();
        sendMeta.clear();
    }
}
