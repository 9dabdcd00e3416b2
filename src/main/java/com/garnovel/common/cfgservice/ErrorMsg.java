package com.garnovel.common.cfgservice;

/**
 * One entry of the error_msg config file: a return code and the message shown for it.
 */
public class ErrorMsg {

	private int retCode;
	private String retMsg;

	public int getRetCode() {
		return retCode;
	}

	public void setRetCode(int retCode) {
		this.retCode = retCode;
	}

	public String getRetMsg() {
		return retMsg;
	}

	public void setRetMsg(String retMsg) {
		this.retMsg = retMsg;
	}
}
