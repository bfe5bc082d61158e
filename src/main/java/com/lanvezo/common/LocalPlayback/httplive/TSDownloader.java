package com.lanvezo.common.LocalPlayback.httplive;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a whole resource (a segment or a key) into memory. close() may be called from another
 * thread: it aborts the download in progress, and every download after it returns null.
 */
public class TSDownloader {

	private static final String TAG = "TSDownloader";

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 30000;

	private volatile boolean mIsClosed = false;
	private volatile HttpURLConnection mConnection;

	/**
	 * Returns the body of url, or null when the request fails or the downloader is closed.
	 * listener (may be null) gets the downloaded share, 0 to 1, as data arrives when the length is
	 * known.
	 */
	public byte[] download(String url, OnDownloadListener listener) {
		if (mIsClosed) {
			return null;
		}

		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			mConnection = conn;
			if (mIsClosed) {
				return null;
			}

			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, url + " returned " + code);
				return null;
			}

			int total = conn.getContentLength();
			is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream(total > 0 ? total : 8192);
			byte[] buffer = new byte[8192];
			int downloaded = 0;
			int len;
			while (!mIsClosed && (len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				downloaded += len;
				if (listener != null && total > 0) {
					listener.onDownload((double) downloaded / total);
				}
			}
			if (mIsClosed) {
				return null;
			}
			if (total > 0 && downloaded != total) {
				Log.w(TAG, url + ": got " + downloaded + " of " + total + " bytes");
				return null;
			}
			return out.toByteArray();
		} catch (IOException | RuntimeException e) {
			// close() disconnects from another thread, which can make the connection's own call
			// fail with a RuntimeException; either way the download failed.
			Log.w(TAG, "download " + url + " failed: " + e);
			return null;
		} finally {
			mConnection = null;
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Aborts the download in progress; it returns null.
	 */
	public void close() {
		mIsClosed = true;
		HttpURLConnection conn = mConnection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	public interface OnDownloadListener {
		/** downloaded share of the body, 0 to 1 */
		public void onDownload(double percent);
	}
}
