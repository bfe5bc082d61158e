// Stand-in for the Sina Weibo Android SDK, OAuth 2.0 edition (com.weibo.sdk.android).
package com.weibo.sdk.android;

import android.text.TextUtils;

/** An OAuth 2.0 access token and the absolute time (ms) it expires at. */
public class Oauth2AccessToken {
	private String mAccessToken = "";
	private long mExpiresTime = 0;

	public Oauth2AccessToken() {
	}

	/** expiresIn is the lifetime in seconds, counted from now. */
	public Oauth2AccessToken(String accessToken, String expiresIn) {
		mAccessToken = accessToken;
		if (!TextUtils.isEmpty(expiresIn) && !expiresIn.equals("0")) {
			mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		}
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mAccessToken) && mExpiresTime != 0
				&& System.currentTimeMillis() < mExpiresTime;
	}

	public void setToken(String token) {
		mAccessToken = token;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		mExpiresTime = expiresTime;
	}
}
