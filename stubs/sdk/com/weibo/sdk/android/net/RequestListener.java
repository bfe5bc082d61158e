// Stand-in for the Sina Weibo Android SDK, OAuth 2.0 edition (com.weibo.sdk.android.net).
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

/** Result of an API request, reported on the main thread. */
public interface RequestListener {
	public void onComplete(String response);

	public void onIOException(IOException e);

	public void onError(WeiboException e);
}
