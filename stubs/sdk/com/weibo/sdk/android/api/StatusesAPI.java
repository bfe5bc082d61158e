// Stand-in for the Sina Weibo Android SDK, OAuth 2.0 edition (com.weibo.sdk.android.api).
// Nothing goes over the network: the request is checked and answered locally.
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

/** Posts statuses for the given token; each call runs on its own thread and reports on the main thread. */
public class StatusesAPI {
	private Oauth2AccessToken mAccessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	/** Text-only status. */
	public void update(String content, String lat, String lon, RequestListener listener) {
		request("/2/statuses/update.json", content, null, lat, lon, listener);
	}

	/** Status with the picture at the local path file. */
	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		request("/2/statuses/upload.json", content, file, lat, lon, listener);
	}

	private void request(final String path, final String content, final String file, final String lat,
			final String lon, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				Runnable report;
				try {
					final String response = post(path, content, file, lat, lon);
					report = new Runnable() {
						public void run() {
							listener.onComplete(response);
						}
					};
				} catch (final IOException e) {
					report = new Runnable() {
						public void run() {
							listener.onIOException(e);
						}
					};
				} catch (final WeiboException e) {
					report = new Runnable() {
						public void run() {
							listener.onError(e);
						}
					};
				}
				new Handler(Looper.getMainLooper()).post(report);
			}
		}.start();
	}

	// Answers like the status service: the new status as JSON, echoing the text that was sent.
	private String post(String path, String content, String file, String lat, String lon)
			throws IOException, WeiboException {
		if (!mAccessToken.isSessionValid()) {
			throw error(path, 21327, "expired_token");
		}
		if (TextUtils.isEmpty(content)) {
			throw error(path, 10016, "status is missing");
		}
		long picSize = 0;
		if (file != null) {
			// the picture is read in full, as an upload would
			FileInputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					picSize += n;
				}
			} finally {
				in.close();
			}
		}
		try {
			JSONObject json = new JSONObject();
			json.put("id", System.currentTimeMillis());
			json.put("created_at", new Date().toString());
			json.put("text", content);
			if (file != null) {
				json.put("pic_size", picSize);
			}
			if (lat != null && lon != null) {
				json.put("geo", new JSONObject().put("lat", lat).put("lon", lon));
			}
			return json.toString();
		} catch (JSONException e) {
			throw error(path, 10001, "bad response");
		}
	}

	private static WeiboException error(String path, int code, String error) {
		return new WeiboException("{\"request\":\"" + path + "\",\"error_code\":" + code + ",\"error\":\"" + error + "\"}");
	}
}
