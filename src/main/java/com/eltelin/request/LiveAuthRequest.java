/*
 * Prepares a LiveAuth call over TYPE_HTTP_ALT whose three parameters are the user ID, user token
 * and subscriber token.
 */
package com.eltelin.request;

public class LiveAuthRequest extends BaseRequest {
	public LiveAuthRequest(String userId, String userToken, String subscriberToken) {
		super(TYPE_HTTP_ALT);
		this.serviceName="LiveAuth";
		params.putString("UserId", userId);
		params.putString("UserToken", userToken);
		params.putString("SubscriberToken", subscriberToken);
	}
}
