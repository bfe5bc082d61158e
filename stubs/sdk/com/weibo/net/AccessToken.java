// Stand-in for the Sina Weibo Android SDK, OAuth 1.0a edition (com.weibo.net).
package com.weibo.net;

/** OAuth 1.0a access credentials: a token and its secret. */
public class AccessToken {
	private String mToken;
	private String mSecret;

	public AccessToken(String token, String secret) {
		mToken = token;
		mSecret = secret;
	}

	public String getToken() {
		return mToken;
	}

	public String getSecret() {
		return mSecret;
	}
}
