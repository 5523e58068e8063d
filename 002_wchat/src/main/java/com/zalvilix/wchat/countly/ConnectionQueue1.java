/*
 * Builds analytics request bodies as key=value strings, stores each in the shared DataBaseManager
 * queue, and sends them from one background thread. Each record method adds the app key, an
 * optional uid, the device id and a timestamp in seconds, offers the string to the queue, then
 * calls tick. tick starts a worker only when none is alive and the queue has rows. The worker
 * posts rows one at a time to serverURL_ plus "/i" and stops on an empty queue, a non-200 reply or
 * an exception. The app key, context and server URL are read while building and sending, so set
 * them before recording.
 */
package com.zalvilix.wchat.countly;

import android.content.Context;

import com.zalvilix.wchat.message.NetworkType;
import com.zalvilix.wchat.util.ManagerCenter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

class ConnectionQueue1 {

    private String appKey_;
    private String serverURL_;
    private Context context_;
    /**
     * Persistent queue obtained from DataBaseManager.getInstance(); a row stays there until the
     * worker deletes it after a successful post.
     */
    private DataBaseManager queue_;

    /**
     * The single sender thread; it is replaced only after the previous one has ended.
     */
    private Thread thread_ = null;

    public ConnectionQueue1() {
        queue_ = DataBaseManager.getInstance();
    }

    public void setAppKey(String appKey) {
        appKey_ = appKey;
    }

    public void setContext(Context context) {
        context_ = context;
    }

    public void setServerURL(String serverURL) {
        serverURL_ = serverURL;
    }

    public void beginSession() {
        String data = "app_key=" + appKey_;
        // The uid pair is left out entirely when no user id is known.
        if (ManagerCenter.getInstance().getUid() != null)
            data += "&uid=" + ManagerCenter.getInstance().getUid();
        data += "&device_id=" + DeviceInfo.getUDID(context_);
        // Whole seconds, truncated: 1234567 ms gives 1234.567, which the cast turns into 1234.
        data += "&timestamp=" + (long) (System.currentTimeMillis() / 1000.0);
        data += "&sdk_version=" + "1.1";
        data += "&begin_session=1";
        data += "&metrics=" + DeviceInfo.getMetrics(context_);

        queue_.offer(data);
        tick();
    }

    public void updateSession(int duration) {
        String data = "app_key=" + appKey_;
        if (ManagerCenter.getInstance().getUid() != null)
            data += "&uid=" + ManagerCenter.getInstance().getUid();
        data += "&device_id=" + DeviceInfo.getUDID(context_);
        data += "&timestamp=" + (long) (System.currentTimeMillis() / 1000.0);
        data += "&session_duration=" + duration;

        queue_.offer(data);
        tick();
    }

    public void endSession(int duration) {
        String data = "app_key=" + appKey_;
        if (ManagerCenter.getInstance().getUid() != null)
            data += "&uid=" + ManagerCenter.getInstance().getUid();
        data += "&device_id=" + DeviceInfo.getUDID(context_);
        data += "&timestamp=" + (long) (System.currentTimeMillis() / 1000.0);
        data += "&end_session=1";
        data += "&session_duration=" + duration;

        queue_.offer(data);
        tick();
    }

    public void recordEvents(String events) {
        String data = "app_key=" + appKey_;
        if (ManagerCenter.getInstance().getUid() != null)
            data += "&uid=" + ManagerCenter.getInstance().getUid();
        data += "&device_id=" + DeviceInfo.getUDID(context_);
        data += "&timestamp=" + (long) (System.currentTimeMillis() / 1000.0);
        data += "&events=" + events;

        queue_.offer(data);
        tick();
    }

    private void tick() {
        // Returning while a worker is alive means concurrent offers never start a second sender,
        // because the running loop picks up new rows itself.
        if (thread_ != null && thread_.isAlive())
            return;
        if (queue_.isEmpty())
            return;

        thread_ = new Thread() {
            @Override
            public void run() {
                while (true) {
                    // 仅在WIFI下发送，否则继续等待
                    if (!ManagerCenter.getInstance().getNetworkType()
                            .equals(NetworkType.WIFI)) {
                        // When the network type is not WIFI, the loop starts over without reading
                        // the queue, so the thread stays alive and later ticks return early.
                        continue;
                    }
                    // キュー一覧を取得
                    String[] qItem = queue_.peek();
                    // peek yields a pair of {id, data}; a null data means nothing is queued.
                    String connId = qItem[0]; // ＩＤ
                    String data = qItem[1]; // データ

                    // キュー一覧が存在しない場合
                    if (data == null) {
                        break;
                    }

                    // The REPLACE_UDID placeholder is swapped for the OpenUDID only here, just
                    // before sending, so stored rows keep the placeholder.
                    int index = data.indexOf("REPLACE_UDID");

                    if (index != -1) {
                        data = data.replace("REPLACE_UDID", OpenUDIDManager.getInstance(context_)
                                .getOpenUDID());
                    }

                    // A new client is made for each request; the finally block shuts its
                    // connection manager down on every path, including break.
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    try {
                        HttpPost httpRequest = new HttpPost(serverURL_ + "/i");
                        httpRequest.setEntity(new StringEntity(data));

                        HttpResponse httpResponse = httpClient
                                .execute(httpRequest);

                        int status = httpResponse.getStatusLine().getStatusCode();

                        // Traffic is counted under "stat" for every reply, non-200 ones included,
                        // using the string length in chars.
                        DataBaseManager.getInstance().updateTrafficData("stat",
                                data.length());

                        // The row is removed only after the post returns 200, so a failed send
                        // leaves it queued for the next tick.
                        if (status != 200)
                            break;
                        // After the delete the loop peeks again, so the queue drains one row per
                        // round trip.
                        queue_.delete(connId);

                    } catch (Exception e) {
                        break; // 发送失败退出循环
                    } finally {
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            }
        };
        thread_.start();
    }
}
