/*
 * Stand-in for the verification service that the library asks to text a code and to check it.
 * The real service can't be reached here; this one does its work on 127.0.0.1 for one app, and
 * prints each code as the text message that it stands in for.
 *
 * Start: java stubs/VerificationService.java PORT APPID SIGN
 * then run the library with -Dvalravo.server=http://127.0.0.1:PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class VerificationService {

	static final String PATH = "/vfs/verify/version1.1.0/";
	static final long REPEAT_MILLIS = 30000;

	private final String appid;
	private final String sign;
	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	/** phone -> {code (-1 once used), issued at, expires at} */
	private final Map<String, long[]> codes = new HashMap<String, long[]>();

	public VerificationService(int port, String appid, String sign) throws IOException {
		this.appid = appid;
		this.sign = sign;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH + "requestverify.do", exchange -> answer(exchange, true));
		server.createContext(PATH + "checkcode.do", exchange -> answer(exchange, false));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange, boolean request) throws IOException {
		String body;
		int status = 200;
		try {
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : (raw == null ? "" : raw).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			body = request ? requestVerify(query) : checkCode(query);
		} catch (RuntimeException e) {
			status = 400;
			body = "";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private synchronized String requestVerify(Map<String, String> query) {
		String phone = String.valueOf(query.get("phone"));
		if (!appid.equals(query.get("appid"))) return result(1);
		if (!sign.equals(query.get("sign"))) return result(5);
		if (!phone.matches("\\d{11}")) return result(6);
		long now = System.currentTimeMillis();
		long[] last = codes.get(phone);
		if (last != null && now - last[1] < REPEAT_MILLIS) return result(4);
		long seconds = Long.parseLong(query.get("seconds"));
		long code = random.nextInt(1000000);
		codes.put(phone, new long[] {code, now, now + seconds * 1000});
		System.out.println("SMS to " + phone + ": [" + query.get("appName") + "] your verification code is " + String.format("%06d", code));
		return "{\"result\":0,\"verfiytype\":1}";
	}

	private synchronized String checkCode(Map<String, String> query) {
		String phone = query.get("phone");
		String verifyCode = String.valueOf(query.get("verifycode"));
		if (!appid.equals(query.get("appid"))) return result(1);
		long[] issued = codes.get(phone);
		if (issued == null || issued[0] < 0 || !verifyCode.equals(String.format("%06d", issued[0]))) return result(2);
		if (System.currentTimeMillis() >= issued[2]) return result(3);
		issued[0] = -1;
		return "{\"result\":0,\"sign\":\"" + md5(appid + phone + verifyCode) + "\"}";
	}

	private static String result(int result) {
		return "{\"result\":" + result + "}";
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: java stubs/VerificationService.java PORT APPID SIGN");
			System.exit(2);
		}
		VerificationService service = new VerificationService(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Verification service stand-in on http://127.0.0.1:" + service.getPort() + " for appid " + args[1]);
	}
}
