// Stand-in for the Sina Weibo Android SDK, OAuth 2.0 edition (com.weibo.sdk.android).
package com.weibo.sdk.android;

/**
 * Error of the SDK. The message is the JSON error body the service answers with, e.g.
 * {"request":"/2/statuses/update.json","error_code":10016,"error":"status is missing"}.
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
