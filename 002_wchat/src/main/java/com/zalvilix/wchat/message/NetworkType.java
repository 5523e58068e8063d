/*
 * Network types with int codes 1 to 6 plus 99; get returns the code, and valueOf(int) maps a code
 * back to a constant.
 */
package com.zalvilix.wchat.message;

/**
 * 网络类型
 */
public enum NetworkType
    {
        WIFI(1),
        MOBILE_2G(2),
        MOBILE_3G(3),
        MOBILE_4G(4),
        NETLESS(5),
        NONE(6),
        UNKNOWN(99);
        private final int value;

        private NetworkType(int value)
        {
            this.value = value;
        }

        public int get()
        {
            return value;
        }
        /**
         * A linear scan of values(); any code without a constant, such as 0 or 7, yields UNKNOWN
         * instead of null or an exception.
         */
        static public NetworkType valueOf(int value) {
        	for (NetworkType type : values()) {
                if (value == type.value)
                    return type;
            }
            return UNKNOWN;
        }
    }
