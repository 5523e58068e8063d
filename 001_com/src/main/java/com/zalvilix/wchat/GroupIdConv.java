/*
 * Maps a uid to group form "G$uid$1" and back, taking the part after the first "$".
 */
package com.zalvilix.wchat;

public class GroupIdConv {
	
	public  static String gidTouid(String gid){
		String[] temp = gid.split("\\$");
		return temp[1];
	}
	public  static String uidTogid(String uid){
		return "G$" + uid + "$1";	
	}
}
