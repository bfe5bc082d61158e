// Stand-in for the Sina Weibo Android SDK, OAuth 1.0a edition (com.weibo.net).
// Nothing goes over the network: the request is checked and answered locally.
package com.weibo.net;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;

/** Runs a status request on its own thread and reports to the listener on that thread. */
public class AsyncWeiboRunner {
	private Weibo mWeibo;

	public AsyncWeiboRunner(Weibo weibo) {
		mWeibo = weibo;
	}

	public void request(final Context context, final String url, final WeiboParameters params,
			final String httpMethod, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				String response;
				try {
					response = post(context, url, params);
				} catch (IOException e) {
					listener.onIOException(e);
					return;
				} catch (WeiboException e) {
					listener.onError(e);
					return;
				}
				listener.onComplete(response);
			}
		}.start();
	}

	// Answers like the status service: the new status as JSON, echoing the text that was sent.
	private String post(Context context, String url, WeiboParameters params) throws IOException, WeiboException {
		String path = new URL(url).getPath();
		User user;
		try {
			user = mWeibo.verifyCredentials(context);
		} catch (WeiboException e) {
			throw new WeiboException(path, 403, "no access token");
		}
		String status = params.getValue("status");
		if (TextUtils.isEmpty(status)) {
			throw new WeiboException(path, 400, "status is missing");
		}
		long picSize = 0;
		String pic = params.getValue("pic");
		if (pic != null) {
			// the picture is read in full, as an upload would
			FileInputStream in = new FileInputStream(pic);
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
			json.put("text", status);
			json.put("source", params.getValue("source"));
			if (pic != null) {
				json.put("pic_size", picSize);
			}
			json.put("user", new JSONObject().put("name", user.getName()));
			return json.toString();
		} catch (JSONException e) {
			throw new WeiboException(path, 500, "bad response");
		}
	}

	public static interface RequestListener {
		public void onComplete(String response);

		public void onIOException(IOException e);

		public void onError(WeiboException e);
	}
}
