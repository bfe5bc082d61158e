/*
 * Builds a SendVerifyCode call from a user ID, token and SMS parameter string. The static
 * buildSignedParams joins a random number, registration code, type and content with a timestamp,
 * and passes that text and the phone number to tripleDesEncrypt.
 */
package com.eltelin.request;

import java.security.SecureRandom;

public class SendVerifyCodeRequest extends BaseRequest {

	private static final String URL_FORMAT = "?UserId=%s"
			+ "&UserToken=%s"
			+ "&SendSMSParams=%s";

	public SendVerifyCodeRequest(String UserId, String userToken,
			String SendSMSParams) {
		super(TYPE_HTTP_ALT);
		serviceName = "SendVerifyCode";
		params.putString("UserId", UserId);
		params.putString("UserToken", userToken);
		params.putString("SendSMSParams", SendSMSParams);
	}

	// The first argument is the encryption key; the rest are joined with '$'.
	public static String buildSignedParams(final String phoneNum,
			final long start, final long end, final String regCode, final int regType, final String regContent) 
	{
		int random = new SecureRandom().nextInt(0x5F5E100);
		long timeStamp = computeTimeStamp(start, end);
		String mQueryContent = "";
		// For example, random 7, regCode R1, regType 2, regContent hi and timestamp T join to
		// "7$R1$2$hi$T".
		mQueryContent += random + "$";
		mQueryContent += regCode + "$";
		mQueryContent += regType + "$";
		mQueryContent += regContent + "$";
		mQueryContent += timeStamp;

		return tripleDesEncrypt(phoneNum, mQueryContent);
	}
}
