// Stand-in for the legacy Facebook Android SDK (com.facebook.android).
// Nothing goes over the network: sign-in grants a locally made token and dialogs answer locally.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

/** One session for one application id: token, expiry (absolute ms, 0 = never), sign-in, dialogs. */
public class Facebook {
	private static final String TAG = "Facebook";
	/** Lifetime, in seconds, of the tokens authorize grants. */
	private static final long EXPIRES_IN = 60L * 24 * 3600;

	private static final SecureRandom mRandom = new SecureRandom();
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/**
	 * Signs in for the given permissions. The session takes the new token before the listener
	 * gets "access_token" and "expires_in", on the main thread after the current call returns.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		StringBuilder seed = new StringBuilder(mAppId);
		for (String p : permissions) {
			seed.append('&').append(p);
		}
		seed.append('&').append(System.currentTimeMillis()).append('&').append(mRandom.nextLong());
		final String token = digest(seed.toString());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mAccessToken = token;
				mAccessExpires = System.currentTimeMillis() + EXPIRES_IN * 1000;
				Bundle values = new Bundle();
				values.putString("access_token", token);
				values.putString("expires_in", String.valueOf(EXPIRES_IN));
				listener.onComplete(values);
			}
		});
	}

	/** Sign-in finishes inside authorize, so no activity result is pending here. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "authorizeCallback " + requestCode + " " + resultCode);
	}

	/**
	 * Runs a dialog. "feed" posts the parameters for the signed-in user; the listener gets them
	 * back with the new "post_id", on the main thread after the current call returns.
	 */
	public void dialog(Context context, final String action, Bundle parameters, final DialogListener listener) {
		final Bundle values = new Bundle(parameters);
		final boolean valid = isSessionValid();
		final String token = mAccessToken;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!"feed".equals(action)) {
					listener.onError(new DialogError("unknown dialog: " + action));
				} else if (!valid) {
					listener.onFacebookError(new FacebookError("OAuthException: no valid access token"));
				} else {
					values.putString("post_id", mAppId + "_" + digest(token + "&" + System.currentTimeMillis()).substring(0, 16));
					listener.onComplete(values);
				}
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

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
