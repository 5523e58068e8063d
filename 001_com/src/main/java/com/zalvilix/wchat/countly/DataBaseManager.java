/*
 * Lazily created singleton. Both updateTrafficData overloads, for long and int lengths, have empty
 * bodies, so a call changes nothing.
 */
package com.zalvilix.wchat.countly;

public class DataBaseManager {

    static DataBaseManager inst = null;

    public static DataBaseManager getInstance() {
        if (inst == null) {
            inst = new DataBaseManager();
        }
        return inst;
    }

    public void updateTrafficData(String field, long len) {

    }

    public void updateTrafficData(String field, int len) {

    }
}
