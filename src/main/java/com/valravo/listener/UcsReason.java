/*
 * Holds a fixed reason code and a message that starts empty and can be set through the chainable
 * setMsg.
 */
package com.valravo.listener;

/**
 * 回调原因: the reason code of a result and its message. Success is 300250.
 */
public class UcsReason {

	private final int reason;
	private String msg = "";

	public UcsReason(int reason) {
		this.reason = reason;
	}

	public UcsReason setMsg(String msg) {
		this.msg = msg;
		return this;
	}

	public int getReason() {
		return reason;
	}

	public String getMsg() {
		return msg;
	}
}
