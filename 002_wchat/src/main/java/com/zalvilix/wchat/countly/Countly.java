/*
 * Process-wide singleton that measures visible session time, batches events in an EventQueue, and
 * hands the finished bodies to ConnectionQueue. onStart and onStop count nested starts: the first
 * start begins a session, and the last stop flushes pending events and ends it. A timer sends an
 * update every two hours while the app is visible and flushes events then too. Every public method
 * except sharedInstance catches and discards exceptions, so callers never see a failure.
 */
package com.zalvilix.wchat.countly;

import android.content.Context;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Countly {
    
    private ConnectionQueue queue_;
    private EventQueue eventQueue_;
    private static Countly sharedInstance_;
    private boolean isVisible_;
    /**
     * Fractional seconds carried between reports; only the whole part is sent, and the remainder
     * waits for the next report.
     */
    private double unsentSessionLength_;
    /**
     * Wall-clock time in seconds, set at session start and advanced by each timer tick.
     */
    private double lastTime_;
    /**
     * Number of onStart calls not yet matched by onStop; the session boundaries happen at the
     * transitions to 1 and to 0.
     */
    private int activityCount_;
    private Timer timer_;
    
    public static synchronized Countly sharedInstance() {
        if (sharedInstance_ == null) {
            sharedInstance_ = new Countly();
        }
        return sharedInstance_;
    }
    
    private Countly() {
        queue_ = new ConnectionQueue();
        eventQueue_ = new EventQueue();
        
        timer_ = new Timer();
        // The first run comes two hours after construction and repeats every two hours on the
        // Timer's own thread. Because onTimer is synchronized, it cannot interleave with onStart
        // or onStop.
        timer_.schedule(new TimerTask() {
            public void run() {
                onTimer();
            }
        }, 2 * 60 * 60 * 1000, 2 * 60 * 60 * 1000);  //心跳2小时
        
        isVisible_ = false;
        unsentSessionLength_ = 0;
        activityCount_ = 0;
    }
    
    
    public void init(Context context) {
        try {
            queue_.setContext(context);
        } catch (Exception e) {
        }
    }
    
    public void setConfig(String serverURL, String appKey) {
        try{
            queue_.setServerURL(serverURL);
            queue_.setAppKey(appKey);
        }catch (Exception e) {
        }
    }
    
    public synchronized void onStart() {
        try{
        activityCount_ ++;
        // Only the transition from 0 to 1 begins a session. With an unmatched earlier onStop the
        // count goes from -1 to 0 here, and no session begins.
        if (activityCount_ == 1) {
            onStartHelper();
        }
    } catch (Exception e) {
    }
    }
    
    public synchronized void onStop() {
        try
        {
            activityCount_ --;
            if (activityCount_ == 0) {
                onStopHelper();
            }
        } catch (Exception e) {
        }
    }
    
    private void onStartHelper() {
        lastTime_ = System.currentTimeMillis() / 1000.0d;
        queue_.beginSession();
        
        isVisible_ = true;
    }
    
    private void onStopHelper() {
        // Pending events are queued before the end_session body, so they are not left behind when
        // the session ends.
        if (eventQueue_ != null && eventQueue_.size() > 0) {
            queue_.recordEvents(eventQueue_.events());
        }
        
        double currTime = System.currentTimeMillis() / 1000.0d;
        // Example: lastTime_ 100.0, now 165.7 and a carried 0.2 give 65.9; 65 is sent and 0.9 is
        // kept. lastTime_ is not updated here because onStartHelper resets it.
        unsentSessionLength_ += currTime - lastTime_;
        
        int duration = (int)unsentSessionLength_;
        queue_.endSession(duration);
        unsentSessionLength_ -= duration;
        
        isVisible_ = false;
    }
    
    public void recordEvent(final String key, final int count) {
        try{
            if (eventQueue_ != null) {
                eventQueue_.recordEvent(key, count);
                
                // Sends the buffered events as one body once 30 or more have been recorded,
                // instead of waiting for the timer or onStop.
                if (eventQueue_.size() >= 30) {
                    queue_.recordEvents(eventQueue_.events());
                }
            }
        } catch (Exception e) {
        }
    }
   
    public void recordEvent(final String key, final int count, final double sum) {
        try{
            if (eventQueue_ != null) {
                eventQueue_.recordEvent(key, count, sum);
                
                if (eventQueue_.size() >= 30) {
                    queue_.recordEvents(eventQueue_.events());
                }
            }
        } catch (Exception e) {
        }
    }
    
    public void recordEvent(final String key, final Map<String, String> segmentation, final int count) {
       
        try{
            if (eventQueue_ != null) {
                eventQueue_.recordEvent(key, segmentation, count);
                
                if (eventQueue_.size() >= 30) {
                    queue_.recordEvents(eventQueue_.events());
                }
            }
        } catch (Exception e) {
        }
    }
    
    public void recordEvent(final String key, final Map<String, String> segmentation, final int count, final double sum) {
        try{
            if (eventQueue_ != null) {
                eventQueue_.recordEvent(key, segmentation, count, sum);
                
                if (eventQueue_.size() >= 30) {
                    queue_.recordEvents(eventQueue_.events());
                }
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Does nothing while no session is visible. Advancing lastTime_ keeps the next tick or onStop
     * from counting the same interval twice.
     */
    private synchronized void onTimer() {
        try{
            if (!isVisible_) return;
            
            double currTime = System.currentTimeMillis() / 1000.0d;
            unsentSessionLength_ += currTime - lastTime_;
            lastTime_ = currTime;
            
            int duration = (int)unsentSessionLength_;
            queue_.updateSession(duration);
            unsentSessionLength_ -= duration;
            
            if (eventQueue_ != null && eventQueue_.size() > 0) {
                queue_.recordEvents(eventQueue_.events());
            }
        } catch (Exception e) {
        }
    }
}
