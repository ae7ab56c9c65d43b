/*
 * Fetches a URL with one GET and parses the whole reply body as a single JSON object. requestJson
 * may first swap the URL's scheme and host for the value of the valravo.server system property,
 * keeping the path and query. It then percent-encodes the URL through encode and reads the stream
 * to the end. The connection is always disconnected in the finally block, even when reading or
 * parsing throws.
 */
package com.valravo.http;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonHttpClient {

	/** System property that, when set (e.g. http://127.0.0.1:8080), replaces the URL's scheme and host. */
	static final String SERVER = "valravo.server";

	/**
	 * GET请求
	 * @param url	the URL as built, query included
	 * @return		the body as one JSON object, or null when the body is empty
	 */
	public static JSONObject requestJson(StringBuffer url) throws IOException, JSONException {

		String target = url.toString();
		String server = System.getProperty(SERVER);
		if (server != null && server.length() > 0) {
			int path = target.indexOf('/', target.indexOf("://") + 3);
			target = server + (path < 0 ? "" : target.substring(path));
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(encode(target)).openConnection();
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			in.close();
			// A body of only whitespace trims to empty and gives null, not a JSONException.
			String text = body.toString("UTF-8").trim();
			return text.length() == 0 ? null : new JSONObject(text);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Percent-encodes, as UTF-8, the characters that can't stand in a URL as they are (spaces,
	 * controls, non-ASCII text and "<>\^`{|}); the others are kept.
	 */
	private static String encode(String url) {
		// Characters in this list, % among them, are kept, so an escape such as %20 that is
		// already in the URL is not encoded a second time.
		return Uri.encode(url, ":/?#[]@$&+,;=%");
	}
}
