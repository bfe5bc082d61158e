/*
 * Builds a SendFindPasswordMail call over the alternate HTTP transport with the user ID, token and
 * subscriber username. The result is a plain BctiResult, because this class overrides no parse
 * method.
 */
package com.eltelin.request;

import com.eltelin.result.BctiResult;

public class ResetPasswordRequest extends BaseRequest {
	public static final String REQUEST_TAG = "ReqResetPasswd";

	private static final String URL_FORMAT = "?UserID=%s"
			+ "&UserToken=%s"
			+ "&SubscriberUserName=%s";

	public ResetPasswordRequest(String mUserId, String userToken, String username) {
		super(TYPE_HTTP_ALT);
		serviceName = "SendFindPasswordMail";
		params.putString("UserID", mUserId);
		params.putString("UserToken", userToken);
		params.putString("SubscriberUserName", username);
		result = new BctiResult();
	}
}
