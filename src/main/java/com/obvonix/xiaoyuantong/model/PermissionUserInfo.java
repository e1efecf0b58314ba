/*
 * Holds the user's granted permission ids as map keys, with constants for the ids the app checks.
 * MESSAGE_ID, for example, gates the campus notice load.
 */
package com.obvonix.xiaoyuantong.model;

import java.util.HashMap;

public class PermissionUserInfo {
	public HashMap<String, String> idMap;
	final public static String LOCATION = "36";
	final public static String HISTORY = "38";
	final public static String HISTORICAL_TRACK_ID = "65";
	final public static String MESSAGE_ID = "11";
	final public static String LEAVE_ID = "12";
	final public static String ATTENDANCE_DETAILS_ID = "18";
	final public static String ATTENDANCE_NUNORMAL_ID = "27";
	public PermissionUserInfo(HashMap<String, String> map) {
		idMap = map;
	}
	
	/**
	 * Only key presence matters, so map values are ignored and any absent id gives false.
	 */
	public boolean hasPermission(String permissionId){
		if(idMap.containsKey(permissionId)){
			return true;
		}		
		return false;
	}
}
