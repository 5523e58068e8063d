/*
 * String keys naming traffic categories: API request, API response, chat request and third party.
 */
package com.zalvilix.wchat.countly;

public class DataBaseHelper {
    public static final String FIELD_API_REQUEST = "apireq";
    public static final String FIELD_API_RESPONSE = "apires";

    public static final String FIELD_CHAT_REQUEST = "chatreq";

    public static final String FIELD_3RDPARTY = "3rdparty";
}
