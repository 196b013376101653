package com.cyrero.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	private static final int TIMEOUT_CONNECTION = 10000;
	private static final int TIMEOUT_SOCKET = 10000;

	/**
	 * Opens a GET on the absolute URL and returns the body stream; the caller closes it.
	 */
	public static InputStream getStreamFromURL(Context ctx, String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_CONNECTION);
		conn.setReadTimeout(TIMEOUT_SOCKET);
		conn.setRequestMethod("GET");
		return conn.getInputStream();
	}
}
