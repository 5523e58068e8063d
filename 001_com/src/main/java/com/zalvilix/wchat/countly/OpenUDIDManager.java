/*
 * Chooses between two fixed ids by index: 0 picks the first, any other value the second.
 * getOpenUDID also stores its pick in OpenUDID, which is null before the first call.
 */
package com.zalvilix.wchat.countly;

public class OpenUDIDManager {
    public static String UID1 = "143769";
    public static String UID2 = "152926";

    public static String OpenUDID1 = "device0000cg05-demo";
    public static String OpenUDID2 = "device0000cg06-demo";

    public static String OpenUDID = null;

    private static final boolean LOG = true;

    public static String getOpenUDID(int i) {


        OpenUDID = i==0? OpenUDID1 : OpenUDID2;


        return OpenUDID;
    }

    public static String getUID(int i) {
        return i==0? UID1 : UID2;
    }
}
