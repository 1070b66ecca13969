/*
 * Builds a lyrics request URL with setRequest or setSearchRequest, then send does one GET on it.
 * On a 200 answer, send reads the whole body as UTF-8 into the caller's ResponseBody. The URL
 * waits in a field between calls, so a request must be set before send. Any other status or an
 * IOException returns false and leaves the body untouched.
 */
package com.gt.android.BTServiceS8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends one lyrics request by HTTP GET.
 */
public class RequestSender {
	private String request;

	public void setRequest(String url) {
		request = url;
	}

	/**
	 * A search by the song's title, artist and duration (ms as text) for when its key is unknown:
	 * url is the key request, the other values are added as parameters.
	 */
	public void setSearchRequest(String title, String artist, String url, String duration) {
		// Each value is URL-encoded, and null is sent as an empty parameter. url must already
		// carry a query string, since the added parameters begin with "&".
		request = url + "&title=" + encode(title) + "&artist=" + encode(artist) + "&duration="
				+ encode(duration);
	}

	/**
	 * Returns true when the server answered 200; the answer's text is then in body.
	 */
	public boolean send(ResponseBody body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(request).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			body.setText(out.toString("UTF-8"));
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
