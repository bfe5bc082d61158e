// Stand-in for the Sina Weibo Android SDK, OAuth 2.0 edition (com.weibo.sdk.android).
package com.weibo.sdk.android;

/** Failure of the authorization page (e.g. it could not be loaded). */
public class WeiboDialogError extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboDialogError(String message) {
		super(message);
	}
}
