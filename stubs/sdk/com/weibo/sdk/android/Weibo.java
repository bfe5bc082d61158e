// Stand-in for the Sina Weibo Android SDK, OAuth 2.0 edition (com.weibo.sdk.android).
// Nothing goes over the network: authorization grants a locally made token.
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class Weibo {
	/** Lifetime, in seconds, of the tokens authorize grants. */
	private static final long EXPIRES_IN = 86400;

	private static Weibo mWeiboInstance = null;
	private static final SecureRandom mRandom = new SecureRandom();

	public synchronized static Weibo getInstance() {
		if (mWeiboInstance == null) {
			mWeiboInstance = new Weibo();
		}
		return mWeiboInstance;
	}

	/**
	 * Grants a new token for this application. The listener is called on the WebView's (UI)
	 * thread after the current call returns, with "access_token" and "expires_in".
	 */
	public void authorize(Context context, WebView webView, final WeiboAuthListener listener) {
		String seed = context.getPackageName() + "&" + System.currentTimeMillis() + "&" + mRandom.nextLong();
		final Bundle values = new Bundle();
		values.putString("access_token", digest(seed));
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		webView.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	private static String digest(String s) {
		try {
			byte[] b = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
			return String.format("%040x", new BigInteger(1, b));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
