// Stand-in for the Sina Weibo Android SDK, OAuth 1.0a edition (com.weibo.net).
package com.weibo.net;

import java.util.ArrayList;

/** Ordered request parameters (name/value pairs) for AsyncWeiboRunner.request. */
public class WeiboParameters {
	private ArrayList<String> mKeys = new ArrayList<String>();
	private ArrayList<String> mValues = new ArrayList<String>();

	public void add(String key, String value) {
		int i = mKeys.indexOf(key);
		if (i >= 0) {
			mValues.set(i, value);
		} else {
			mKeys.add(key);
			mValues.add(value);
		}
	}

	String getValue(String key) {
		int i = mKeys.indexOf(key);
		return i >= 0 ? mValues.get(i) : null;
	}
}
