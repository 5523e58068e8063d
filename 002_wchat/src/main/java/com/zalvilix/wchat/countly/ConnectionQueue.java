/*
 * Builds key=value request bodies for session begin, periodic session updates, session end and
 * event batches, stores each one in the database-backed queue, and then starts a background
 * uploader. The uploader peeks the row with the highest ID, swaps any REPLACE_UDID placeholder for
 * the OpenUDID, and POSTs the body to serverURL_ + "/i". It records the body length as stat
 * traffic and deletes the row once the server answers 200. setAppKey, setContext and setServerURL
 * should run before any builder: the key and context are read while a body is built, and the URL
 * is read at upload time. At most one uploader thread runs at a time.
 */
package com.zalvilix.wchat.countly;

import android.content.Context;

import com.zalvilix.wchat.message.NetworkType;
import com.zalvilix.wchat.util.ManagerCenter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

class ConnectionQueue {
    
    private static final String APP_KEY = "app_key";
    private static final String DEVICE_ID = "device_id";
    private static final String SDK_VERSION = "sdk_version";
    /**
     * Sent as the sdk_version value only in begin_session bodies.
     */
    private static final String SDK_VERSION_NAME = "1.1";
    private static final String TIMESTAMP = "timestamp";
    private static final String USER_ID = "uid";
    private static final String BEGIN_SESSION = "begin_session";
    private static final String END_SESSION = "end_session";
    private static final String SESSION_DURATION = "session_duration";
    private static final String EVENTS = "events";
    private static final String METRICS = "metrics";
    /**
     * Placeholder that the uploader replaces inside a stored body at send time. The stored row
     * itself keeps the placeholder.
     */
    private static final String REPLACE_UDID = "REPLACE_UDID";
    
    /**
     * The shared DataBaseManager singleton, so queued bodies live in SQLite and survive until an
     * upload succeeds.
     */
    private DataBaseManager queue_;
    /**
     * The current uploader thread, or null before the first tick; tick reads it to avoid starting
     * a second uploader.
     */
    private Thread thread_;
    
    private String appKey_;
    private Context context_;
    private String serverURL_;
    
    public ConnectionQueue() {
        thread_ = null;
        queue_ = DataBaseManager.getInstance();
    }
    
    public void setAppKey(String ak) {
        appKey_ = ak;
    }
    
    public void setContext(Context c) {
        context_ = c;
    }
    
    public void setServerURL(String url) {
        serverURL_ = url;
    }
    
    /**
     * The only body that carries metrics and begin_session=1; uid is included only when
     * ManagerCenter currently has one.
     */
    public void beginSession() {
        String data = APP_KEY + "=" + appKey_;
        
        if (ManagerCenter.getInstance().getUid() != null)
            data += "&" + USER_ID + "=" + ManagerCenter.getInstance().getUid();
        
        data += "&" + DEVICE_ID + "=" + DeviceInfo.getUDID();
        // Timestamp in whole seconds: for example 5250 ms becomes 5.25, and the long cast
        // truncates it to 5.
        data += "&" + TIMESTAMP + "=" + (long)(System.currentTimeMillis() / 1000.0d);
        data += "&" + SDK_VERSION + "=" + SDK_VERSION_NAME;
        data += "&" + BEGIN_SESSION + "=1";
        data += "&" + METRICS + "=" + DeviceInfo.getMetrics(context_);
        
        // The row is persisted before tick, so the uploader's peek can see it; tick also returns
        // early when the queue is empty.
        queue_.offer(data);
        
        tick();
    }
    
    /**
     * Periodic heartbeat body: the elapsed whole seconds since the last report, with neither begin
     * nor end flag.
     */
    public void updateSession(int duration) {
        
        String data = APP_KEY + "=" + appKey_;
        
        if (ManagerCenter.getInstance().getUid() != null)
            data += "&" + USER_ID + "=" + ManagerCenter.getInstance().getUid();
        
        data += "&" + DEVICE_ID + "=" + DeviceInfo.getUDID();
        data += "&" + TIMESTAMP + "=" + (long)(System.currentTimeMillis() / 1000.0d);
        data += "&" + SESSION_DURATION + "=" + duration;
        
        queue_.offer(data);
        
        tick();
    }
    
    /**
     * Final body of a session: end_session=1 plus any whole seconds not yet reported.
     */
    public void endSession(int duration) {
        
        String data = APP_KEY + "=" + appKey_;
        
        if (ManagerCenter.getInstance().getUid() != null)
            data += "&" + USER_ID + "=" + ManagerCenter.getInstance().getUid();
        
        data += "&" + DEVICE_ID + "=" + DeviceInfo.getUDID();
        data += "&" + TIMESTAMP + "=" + (long)(System.currentTimeMillis() / 1000.0d);
        data += "&" + END_SESSION + "=1";
        data += "&" + SESSION_DURATION + "=" + duration;
        
        queue_.offer(data);
        
        tick();
    }
    
    /**
     * The events string is appended exactly as the caller passes it; Countly supplies
     * EventQueue.events() here.
     */
    public void recordEvents(final String events) {
        String data = APP_KEY + "=" + appKey_;
        
        if (ManagerCenter.getInstance().getUid() != null)
            data += "&" + USER_ID + "=" + ManagerCenter.getInstance().getUid();
        
        data += "&" + DEVICE_ID + "=" + DeviceInfo.getUDID();
        data += "&" + TIMESTAMP + "=" + (long)(System.currentTimeMillis() / 1000.0d);
        data += "&" + EVENTS + "=" + events;
        
        queue_.offer(data);
        
        tick();
    }
    
    /**
     * Starts an uploader only when none is alive and at least one row is waiting. A second thread
     * would peek the same row and could send it twice.
     */
    private void tick() {
        if (thread_ != null && thread_.isAlive())
            return;
        
        if (queue_.isEmpty())
            return;
        
        thread_ = new Thread() {
            public void run() {
                while(true) {
                    // uploads only over WIFI; otherwise keeps polling the network type
                    if(!ManagerCenter.getInstance().getNetworkType().equals(NetworkType.WIFI)){ 
                        continue;
                    }
                    // peek returns a two-slot array {ID, body}, and both slots are null when the
                    // table is empty, so a null body ends the thread.
                    final String[] conn = queue_.peek();
                    final String connId = conn[0];
                    String data = conn[1];
                    
                    if (data == null)
                        break;
                    
                    final int index = data.indexOf(REPLACE_UDID);
                    
                    if (index != -1) {
                        data = data.replace(REPLACE_UDID, OpenUDIDManager.getOpenUDID());
                    }
                    
                    // A fresh client is created for each row, and the finally block shuts its
                    // connection manager down whether the POST succeeds or fails.
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    try{
                        HttpPost httpRequest = new HttpPost(serverURL_+"/i");
                        httpRequest.setEntity(new StringEntity(data));
                        HttpResponse httpResponse = httpClient.execute(httpRequest);
                        int status = httpResponse.getStatusLine().getStatusCode();
                        // The body length in characters is counted as stat traffic before the
                        // status is checked, so non-200 replies are counted too.
                        DataBaseManager.getInstance().updateTrafficData(DataBaseHelper.FIELD_STAT,data.length());
                        // The row is deleted only after the POST returns 200. Any other status or
                        // exception stops the thread and leaves the row for the next tick.
                        if (status != 200)
                            break;
                        // After the delete the loop peeks again, which drains the queue
                        // newest-first until it is empty or a send fails.
                        queue_.delete(connId);
                    }catch(Exception e){
                        break;
                    }finally{
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            }
        };
        
        thread_.start();
    }
}
