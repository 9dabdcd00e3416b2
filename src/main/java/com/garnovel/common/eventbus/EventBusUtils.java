/*
 * Pulls the eventCode value out of JSON text by plain string search rather than full parsing, and
 * returns "0" when the key, the colon or an end bound is missing.
 */
package com.garnovel.common.eventbus;

public class EventBusUtils {
	private static final String TAG_EVENTCODE = "\"eventCode\"";
	
	/**
	 * 找到eventCode的值，应该是个字符串，因为有些系统字段使用双引号，因而不直接搜索双引号
	 */
	public static String parseEventCode(String event) {
		int idx1 = event.indexOf(TAG_EVENTCODE);
		if(idx1 < 0) {
			return "0";
		}
		idx1 += TAG_EVENTCODE.length();
		int idx2 = event.indexOf(":", idx1);
		if(idx2 < 0) {
			return "0";
		}
		int idx3 = event.indexOf(",", idx2);
		if(idx3 < 0) {
			idx3 = event.indexOf("}", idx2);
		}
		int idx4 = event.indexOf("\"", idx2);
		if(idx4 > 0) {
			idx4 = event.indexOf("\"", idx4 + 1);
		}
		
		int idx5;
		if(idx3 < 0) {
			idx5 = idx4;
		}else if(idx4 < 0) {
			idx5 = idx3;
		}else {
			// For {"eventCode":"12","seq":1} the closing quote sits right before the comma, so
			// both bounds point at the comma and the substring is "12" with quotes, which are
			// stripped below; for {"eventCode":7} no quote follows, so the brace ends the value 7.
			idx5 = Math.min(idx3, idx4+1);
		}
		
		if(idx5 < 0) {
			return "0";
		}
		
		String code = event.substring(idx2+1, idx5).trim();
		if(code.startsWith("\"") && code.endsWith("\"")) {
			code = code.substring(1, code.length()-1);
		}
		
		return code;
	}
	
	public static String parseEventCodeForObject(Object obj) {
		if((obj instanceof String)==false) {
			return "0";
		}
		String event = (String)obj;
		return parseEventCode(event);
	}
}
