/*
 * Builds the RegistSubscriber call over the alternate HTTP transport from a user ID, token, verify
 * code and opening parameters. It reads the UserID and UserToken elements of the Response back
 * into the result. The static buildSignedParams joins a random number, email, phone, password and
 * timestamp and passes them to tripleDesEncrypt.
 */
package com.eltelin.request;

import com.eltelin.result.BctiResult;

import java.io.IOException;
import java.security.SecureRandom;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RegistSubscriberRequest extends BaseRequest {
	@SuppressWarnings("unused")
	private static final String REQUEST_TAG = "ReqRegistSubscriber";

	private static final String URL_FORMAT = "?UserID=%s"
			+ "&UserToken=%s"
			+ "&VerifyCode=%s"
			+ "&SubOpenParams=%s";
	
	/**
	 * Sends empty strings for VerifyCode and SubOpenParams, so both keys are still present in
	 * params.
	 */
	public RegistSubscriberRequest(String UserID, String UserToken) {
		super(BaseRequest.TYPE_HTTP_ALT);
		serviceName = "RegistSubscriber";
		this.params.putString("UserID", UserID);
		this.params.putString("UserToken", UserToken);
		this.params.putString("VerifyCode", "");
		this.params.putString("SubOpenParams", "");
	}
	
	public RegistSubscriberRequest(String UserID, String UserToken,
			String VerifyCode, String SubOpenParams) {
		super(BaseRequest.TYPE_HTTP_ALT);
		serviceName = "RegistSubscriber";
		this.params.putString("UserID", UserID);
		this.params.putString("UserToken", UserToken);
		this.params.putString("VerifyCode", VerifyCode);
		this.params.putString("SubOpenParams", SubOpenParams);
	}

	/**
	 * SubscriberUserName is sent under the VerifyCode key, and SubOpenParams is set to null.
	 */
	public RegistSubscriberRequest(String UserID, String UserToken,
			String SubscriberUserName, String SubscriberPassword,
			String ModeAuthentication, String AuthenticationValue) {
		super(BaseRequest.TYPE_HTTP_ALT);
		serviceName = "RegistSubscriber";
		this.params.putString("UserID", UserID);
		this.params.putString("UserToken", UserToken);
		this.params.putString("VerifyCode", SubscriberUserName);
		this.params.putString("SubOpenParams", null);

	}

	// The first argument is the encryption key; the rest are joined with '$'.
	public static String buildSignedParams(final String userName,
			final long start, final long end, final String email,
			final String phoneNo, final String password) {
		// Random salt in the range 0 to 99,999,999 (0x5F5E100 is 100,000,000), so it has at most
		// eight decimal digits.
		int random = new SecureRandom().nextInt(0x5F5E100);
		long timeStamp = computeTimeStamp(start, end);
		String mQueryContent = "";
		// For example, random 42, email a@b, phone 123, password pw and timestamp T give
		// "42$a@b$123$pw$T" before encryption.
		mQueryContent += random + "$" + email + "$" + phoneNo + "$" + password;
		mQueryContent += "$" + timeStamp;
		
		
		return tripleDesEncrypt(userName, mQueryContent);		
	}

	@Override
	protected boolean parseResponse(XmlPullParser parser, BctiResult result)
			throws IOException, XmlPullParserException {
		// Loops over child elements until nextElement returns null, which returns false. UserToken
		// and UserID go to the shared helpers, a tag named Response returns true, and other tags
		// are not handled here.
		int startDepth = parser.getDepth();
		while (true) {
			String tagName = nextElement(parser, "Response", startDepth);
			if (tagName == null) {
				break;
			}

			if (tagName.equals("UserToken")) {
				parseUserToken(parser, result);
			} else if (tagName.equals("UserID")) {
				parseUserId(parser, result);
			} else if (tagName.equals("Response")) {
				return true;
			}
		}
		return false;
	}
}
