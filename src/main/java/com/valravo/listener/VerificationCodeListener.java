/*
 * Single callback through which each result arrives as a type and a UcsReason.
 */
package com.valravo.listener;

/**
 * 验证码结果回调, implemented by the app. Called on the caller's thread when an argument check
 * fails, else on the request's own thread.
 */
public interface VerificationCodeListener {

	void onVerificationCode(int type, UcsReason reason);
}
