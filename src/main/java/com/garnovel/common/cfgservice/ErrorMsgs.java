/*
 * Maps return codes to configured messages; a missing code falls back to the caller's message, and
 * later duplicates win.
 */
package com.garnovel.common.cfgservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorMsgs {

	private Map<Integer, String> data = new HashMap<>();

	public ErrorMsgs(List<ErrorMsg> list) {

		for (ErrorMsg e : list) {
			data.put(e.getRetCode(), e.getRetMsg());
		}
	}

	public String getErrorMsg(int retCode, String retMsg) {

		return data.getOrDefault(retCode, retMsg);
	}
}
