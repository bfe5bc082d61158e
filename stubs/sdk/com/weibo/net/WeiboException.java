// Stand-in for the Sina Weibo Android SDK, OAuth 1.0a edition (com.weibo.net).
package com.weibo.net;

/**
 * Checked error of the SDK. The message is the JSON error body the service answers with, e.g.
 * {"request":"/weibo/statuses/update.json","error_code":"400","error":"Error: status is missing"}.
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}

	WeiboException(String request, int errorCode, String error) {
		super("{\"request\":\"" + request + "\",\"error_code\":\"" + errorCode + "\",\"error\":\"Error: " + error + "\"}");
	}
}
