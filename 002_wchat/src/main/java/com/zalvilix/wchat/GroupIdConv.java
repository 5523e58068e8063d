package com.zalvilix.wchat;

/**
 * 部分接口中不包含gid、gid与uid转换
 *
 * 
 * 
 */
public class GroupIdConv {

    /**
     * 获取群ID
     *
     * @param gid G$test$1
     * @return 返回test
     */
    public static String gidTouid(String gid) {
        // split takes a regex, so "$" must be escaped. "G$test$1" gives ["G","test","1"]; input
        // without "$" throws ArrayIndexOutOfBoundsException.
        String[] temp = gid.split("\\$");
        return temp[1];
    }

    /**
     * test转换成test群的gid
     * @param uid test
     * @return
     */
    public static String uidTogid(String uid) {
        // Inverse of gidTouid only when uid contains no "$".
        return "G$" + uid + "$1";
    }
}
