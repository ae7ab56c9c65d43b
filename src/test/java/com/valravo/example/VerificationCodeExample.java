/*
 * Runs as a JUnit test under Robolectric to make one library call. With no -Dcode it asks for a
 * code for -Dphone, valid for 300 seconds; with -Dcode it checks that code. The listener prints
 * the type, the reason and the message, then releases the latch. The service set by
 * -Dvalravo.server must accept appid demoapp and sign demosign.
 */
package com.valravo.example;

import android.content.Context;

import com.valravo.api.VerificationCode;
import com.valravo.listener.UcsReason;
import com.valravo.listener.VerificationCodeListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays an app that uses the library, against the service stand-in (see README): asks for a code
 * for -Dphone, or checks -Dcode for it, and prints what the listener got.
 */
@RunWith(RobolectricTestRunner.class)
public class VerificationCodeExample {

	static final String APPID = "demoapp";
	static final String SIGN = "demosign";
	static final String MID = "demo-mid";

	@Test
	public void run() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		String phone = System.getProperty("phone");
		String code = System.getProperty("code");
		final CountDownLatch done = new CountDownLatch(1);
		VerificationCodeListener listener = new VerificationCodeListener() {
			public void onVerificationCode(int type, UcsReason reason) {
				System.out.println(type + " " + reason.getReason() + " " + reason.getMsg());
				done.countDown();
			}
		};
		// If -Dphone is missing, a null phone is passed on; VerificationCodeTest expects the
		// library to refuse it with 300256 on this thread.
		if (code == null) {
			VerificationCode.getVerificationCode(context, SIGN, MID, APPID, "Demo App", 300, 1, phone, listener);
		} else {
			VerificationCode.doVerificationCode(context, phone, code, MID, APPID, listener);
		}
		// Waits at most 30 seconds so that a call that never answers still ends the run.
		if (!done.await(30, TimeUnit.SECONDS)) System.out.println("no answer");
	}
}
