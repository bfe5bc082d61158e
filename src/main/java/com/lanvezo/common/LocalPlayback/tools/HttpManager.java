package com.lanvezo.common.LocalPlayback.tools;

import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Small HTTP helpers of the offline downloads. Every call blocks, so it must run off the main
 * thread.
 */
public class HttpManager {

	private static final String TAG = "HttpManager";

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;

	// most redirects followed by getRedirectedUrl
	private static final int MAX_REDIRECTS = 5;

	/**
	 * Requests url with method ("GET" or "POST") and returns the body as text, or null on failure.
	 * params, when not null, are sent form-encoded: in the query for GET, in the body for POST.
	 */
	public static String openUrl(String url, String method, Bundle params) {
		HttpURLConnection conn = null;
		try {
			String query = encodeParams(params);
			boolean post = "POST".equalsIgnoreCase(method);
			if (!post && query.length() > 0) {
				url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
			}

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(post ? "POST" : "GET");
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.close();
			}

			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "openUrl " + url + " returned " + code);
				return null;
			}

			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			is.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.w(TAG, "openUrl " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The Content-Length of a GET of url; negative when the request fails or the length is
	 * unknown.
	 */
	public static int getContentLength(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "getContentLength " + url + " returned " + code);
				return -1;
			}
			return conn.getContentLength();
		} catch (IOException e) {
			Log.w(TAG, "getContentLength " + url + " failed: " + e);
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Follows the HTTP redirects of url (also between http and https) and returns the URL that
	 * finally answers, or null when the request fails.
	 */
	public static String getRedirectedUrl(String url) {
		String current = url;
		for (int i = 0; i <= MAX_REDIRECTS; i++) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(current).openConnection();
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				conn.setInstanceFollowRedirects(false);
				int code = conn.getResponseCode();
				if (code >= 300 && code < 400) {
					String location = conn.getHeaderField("Location");
					if (location == null) {
						Log.w(TAG, "redirect without Location from " + current);
						return null;
					}
					current = new URL(new URL(current), location).toString();
				} else if (code >= 200 && code < 300) {
					return current;
				} else {
					Log.w(TAG, "getRedirectedUrl " + current + " returned " + code);
					return null;
				}
			} catch (IOException e) {
				Log.w(TAG, "getRedirectedUrl " + current + " failed: " + e);
				return null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		Log.w(TAG, "too many redirects from " + url);
		return null;
	}

	private static String encodeParams(Bundle params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (String key : params.keySet()) {
				Object value = params.get(key);
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
