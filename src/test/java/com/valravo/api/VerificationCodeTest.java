/*
 * Drives VerificationCode.getVerificationCode and doVerificationCode under Robolectric against two
 * servers. One is a local VerificationService; the other is a bare HttpServer that replies with
 * whatever oddBody holds. The tests switch between them through the valravo.server property that
 * JsonHttpClient reads. Each call gets a fresh Result, whose latch lets expect wait for the
 * listener, which may run on another thread. Codes are read from the SMS line that
 * VerificationService prints to System.out in this same JVM.
 */
package com.valravo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.valravo.listener.UcsReason;
import com.valravo.listener.VerificationCodeListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.VerificationService;

@RunWith(RobolectricTestRunner.class)
public class VerificationCodeTest {

	static final String APPID = "testapp";
	static final String SIGN = "testsign";
	static final String MID = "mid-1";
	/**
	 * Holds &, = and non-ASCII text, so textedCode can check that the app name reaches the service
	 * intact after URL encoding and decoding.
	 */
	static final String APP_NAME = "Demo & Co=1 演示";

	private static VerificationService service;
	/** Answers the bodies that the stand-in never sends. */
	private static HttpServer odd;
	/**
	 * Written by the test thread and read on the server's handler thread, hence volatile.
	 */
	private static volatile String oddBody;

	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void start() throws IOException {
		// Port 0 lets the system choose a free port, which is read back later with getPort.
		service = new VerificationService(0, APPID, SIGN);
		odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		odd.createContext("/", exchange -> {
			byte[] body = oddBody.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body, so an empty oddBody gives a 200
			// with no content, which requestJson turns into null.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		odd.start();
	}

	@AfterClass
	public static void stop() {
		service.stop();
		odd.stop(0);
		// The property is global to the JVM, so it is cleared so that later test classes don't
		// inherit it.
		System.clearProperty("valravo.server");
	}

	@Before
	public void useStandIn() {
		// Runs before every test, so a test that calls useServer changes only its own run.
		useServer(service.getPort());
	}

	@Test
	public void requestedCodeIsSentOncePer30Seconds() throws Exception {
		request("13800138000", 60).expect(1, 300250, "");
		// The second request comes well within the service's 30-second REPEAT_MILLIS, so it gets
		// result 4, which is expected back as 300254 with message "4".
		request("13800138000", 60).expect(-1, 300254, "4");
	}

	@Test
	public void textedCodeChecksOnceWithSign() throws Exception {
		String code = textedCode("13900139000", 60);
		// A correct code gives 300250 with the service's MD5 sign as message. The service then
		// marks the code used, so the same code a second time gets 300252.
		String sign = check("13900139000", code).expect(-1, 300250, null).reason.getMsg();
		assertTrue(sign, sign.matches("[0-9a-f]{32}"));
		check("13900139000", code).expect(-1, 300252, "Verification code error");
	}

	@Test
	public void expiredCodeIsRefused() throws Exception {
		// Zero seconds makes the code expire at the moment it is issued, and the service refuses
		// once now >= expiry, so the check is always late.
		String code = textedCode("13700137000", 0);
		check("13700137000", code).expect(-1, 300253, "Verification code expired");
	}

	@Test
	public void badArgumentsAreRefusedAtOnce() {
		refusedAtOnce(300251, r -> VerificationCode.getVerificationCode(null, SIGN, MID, APPID, "app", 60, 1, "13800138000", r));
		refusedAtOnce(300251, r -> VerificationCode.getVerificationCode(context, SIGN, MID, APPID, "", 60, 1, "13800138000", r));
		// Includes the eleven-digit 12345678901, which the service's \d{11} check would accept, so
		// the expected refusal has to come from the library before any request.
		for (String phone : new String[] {null, "1,234567890", "12345678901"}) {
			refusedAtOnce(300256, r -> VerificationCode.getVerificationCode(context, SIGN, MID, APPID, "app", 60, 1, phone, r));
		}
		refusedAtOnce(300257, r -> VerificationCode.doVerificationCode(context, "", "123456", MID, APPID, r));
		refusedAtOnce(300257, r -> VerificationCode.doVerificationCode(context, "13800138000", "123456", null, APPID, r));
	}

	@Test
	public void oddRepliesMapToTheirReasons() throws Exception {
		useServer(odd.getAddress().getPort());
		oddBody = "{\"result\":11}";
		request("13600136000", 60).expect(-1, 300261, "11");
		oddBody = "{\"result\":0}";
		// A bare result of 0 from the request is expected to give 300003, as is an empty object on
		// the check below.
		request("13600136000", 60).expect(-1, 300003, null);
		oddBody = "{}";
		check("13600136000", "123456").expect(-1, 300003, null);
		oddBody = "{\"result\":7}";
		check("13600136000", "123456").expect(-1, 300261, "Unknown result 7");
		oddBody = "";
		// Both calls get null from requestJson but are expected to report it with different codes,
		// 300261 and 300258.
		request("13600136000", 60).expect(-1, 300261, "response json is null");
		check("13600136000", "123456").expect(-1, 300258, "response json is null");
	}

	@Test
	public void nothingListeningGives300001() throws Exception {
		// Binding and then closing at once yields a port that most likely has no listener, so both
		// calls expect a refused connection, reported as 300001.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		useServer(socket.getLocalPort());
		request("13500135000", 60).expect(-1, 300001, null);
		check("13500135000", "123456").expect(-1, 300001, null);
	}

	private static void useServer(int port) {
		System.setProperty("valravo.server", "http://127.0.0.1:" + port);
	}

	private Result request(String phone, int seconds) {
		Result result = new Result();
		VerificationCode.getVerificationCode(context, SIGN, MID, APPID, APP_NAME, seconds, 1, phone, result);
		return result;
	}

	private Result check(String phone, String code) {
		Result result = new Result();
		VerificationCode.doVerificationCode(context, phone, code, MID, APPID, result);
		return result;
	}

	/** Asks for a code and reads it off the text message that the stand-in prints. */
	private String textedCode(String phone, int seconds) throws InterruptedException {
		// System.out is swapped only around the request and always restored. expect inside the try
		// waits for the listener, so the SMS line has been printed before the stream is restored.
		PrintStream console = System.out;
		ByteArrayOutputStream sms = new ByteArrayOutputStream();
		System.setOut(new PrintStream(sms, true));
		try {
			request(phone, seconds).expect(1, 300250, "");
		} finally {
			System.setOut(console);
		}
		// The greedy .* makes the group the last six digits on the line. For "SMS to 13900139000:
		// [..] your verification code is 042317" it gives 042317; the service's %06d keeps leading
		// zeros.
		Matcher m = Pattern.compile(phone + ".*(\\d{6})").matcher(sms.toString());
		assertTrue(sms.toString(), m.find());
		assertTrue(sms.toString(), sms.toString().contains("[" + APP_NAME + "]"));
		return m.group(1);
	}

	private static void refusedAtOnce(int reason, Consumer<Result> call) {
		Result result = new Result();
		call.accept(result);
		// A count of zero straight after the call shows that the listener already ran, on the
		// caller's thread.
		assertEquals("called on the caller's thread", 0, result.called.getCount());
		assertEquals(-1, result.type);
		assertEquals(reason, result.reason.getReason());
	}

	/** Records the listener's call, which the tasks make on their own thread. */
	static final class Result implements VerificationCodeListener {
		final CountDownLatch called = new CountDownLatch(1);
		/**
		 * volatile because the writes happen on another thread; countDown after them also makes
		 * them visible to a thread that returns from await.
		 */
		volatile int type;
		volatile UcsReason reason;

		public void onVerificationCode(int type, UcsReason reason) {
			this.type = type;
			this.reason = reason;
			called.countDown();
		}

		Result expect(int type, int reason, String msg) throws InterruptedException {
			// The ten-second limit makes a listener that never gets called fail the test instead
			// of hanging it.
			assertTrue("listener not called", called.await(10, TimeUnit.SECONDS));
			assertEquals(type, this.type);
			assertEquals(reason, this.reason.getReason());
			// A null msg skips the message check where the message is not fixed.
			if (msg != null) assertEquals(msg, this.reason.getMsg());
			return this;
		}
	}
}
