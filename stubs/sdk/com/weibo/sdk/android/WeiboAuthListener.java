// Stand-in for the Sina Weibo Android SDK, OAuth 2.0 edition (com.weibo.sdk.android).
package com.weibo.sdk.android;

import android.os.Bundle;

/** Result of Weibo.authorize. onComplete gets "access_token" and "expires_in" (seconds). */
public interface WeiboAuthListener {
	public void onComplete(Bundle values);

	public void onError(WeiboDialogError e);

	public void onCancel();

	public void onWeiboException(WeiboException e);
}
