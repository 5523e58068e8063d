/*
 * Event-recording facade built as a lazily created singleton. Its config, init, start, stop and
 * every recordEvent overload take their arguments and return without doing anything, so callers
 * can record events and counts with no effect on any state.
 */
package com.zalvilix.wchat.countly;

import java.util.Map;

import matrix.sdk.util.Context;

public class Countly {
    private static Countly sharedInstance_;

    public static Countly sharedInstance() {
        if (sharedInstance_ == null) {
            sharedInstance_ = new Countly();
        }
        return sharedInstance_;
    }

    private Countly(){
    }

    public void setConfig(String countlyServerURL, String clientId) {

    }

    public void init(Context context) {

    }

    public void onStart() {

    }

    public void onStop() {

    }

    public void recordEvent(String key, int count) {

    }

    public void recordEvent(String key, int count, double sum){

    }

    public void recordEvent(String key, Map<String, String> segmentation, int count) {

    }

    public void recordEvent(String key, Map<String, String> segmentation, int count, double sum){

    }
}
