// Stand-in for the Sina Weibo Android SDK, OAuth 1.0a edition (com.weibo.net).
package com.weibo.net;

/** Temporary OAuth 1.0a credentials, handed out by Weibo.getRequestToken. */
public class RequestToken {
	private String mToken;
	private String mSecret;

	public RequestToken(String token, String secret) {
		mToken = token;
		mSecret = secret;
	}

	public String getToken() {
		return mToken;
	}

	String getSecret() {
		return mSecret;
	}
}
