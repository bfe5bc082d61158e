// Stand-in for the Sina Weibo Android SDK, OAuth 1.0a edition (com.weibo.net).
package com.weibo.net;

/** Profile of the account an access token belongs to, as returned by Weibo.verifyCredentials. */
public class User {
	private String mId;
	private String mName;
	private String mLocation;

	User(String id, String name, String location) {
		mId = id;
		mName = name;
		mLocation = location;
	}

	public String getName() {
		return mName;
	}

	public String getLocation() {
		return mLocation;
	}

	@Override
	public String toString() {
		return "User{id=" + mId + ", name=" + mName + ", location=" + mLocation + "}";
	}
}
