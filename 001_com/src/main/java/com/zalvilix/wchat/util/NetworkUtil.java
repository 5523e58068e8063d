/*
 * Stub network detection: getNetworkInfo ignores its context and returns info that always reports
 * connected, and getNetworkTypeName answers WIFI for any input.
 */
package com.zalvilix.wchat.util;

import com.zalvilix.wchat.message.NetworkType;

import matrix.sdk.util.Context;

/**
 * 网络状态工具：当前始终视为已连接的WIFI网络
 */
public class NetworkUtil {

    public static class NetworkInfo{

        public boolean isConnected(){
            return true;
        }
    };

    public static NetworkInfo getNetworkInfo(Context mContext ){
        return new NetworkInfo();
    }

    public static NetworkType getNetworkTypeName(NetworkInfo networkInfo) {
        return NetworkType.WIFI;
    }
}
