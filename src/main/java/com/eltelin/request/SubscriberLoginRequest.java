/*
 * Builds a SubscriberLogin call from a user ID, token and login parameter string, and parses the
 * Response element. UserToken and UserID go to shared helpers. SubscriberUserName, SubscriberToken
 * and SubscriberTokenExpireTime are copied as text into result.m_Response under the same names.
 * The static buildSignedParams joins a random number, a retained field, the password and a
 * timestamp, and passes them to tripleDesEncrypt keyed by the subscriber username.
 */
package com.eltelin.request;

import com.eltelin.result.BctiResult;

import java.io.IOException;
import java.security.SecureRandom;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SubscriberLoginRequest extends BaseRequest {
	private static final String URL_FORMAT = "?UserId=%s"
			+ "&UserToken=%s"
			+ "&SubLoginParams=%s";

	public SubscriberLoginRequest(String UserID, String UserToken,
			String SubLoginParams) {
		super(TYPE_HTTP_ALT);
		serviceName = "SubscriberLogin";
		params.putString("UserId", UserID);
		params.putString("UserToken", UserToken);
		params.putString("SubLoginParams", SubLoginParams);
	}

	// The first argument is the encryption key; the rest are joined with '$'.
	public static String buildSignedParams(final String SubscriberUserName,
			final long start, final long end, final String RetainField1,
			final String SubscriberPassword) {

		// RetainField2 is an empty prefix, so the text starts with the random number. For example,
		// random 5, RetainField1 x, password p and timestamp T give "5$x$p$T".
		String RetainField2 = "";
		int random = new SecureRandom().nextInt(0x5F5E100);

		long timeStamp = computeTimeStamp(start, end);
		String mQueryContent = RetainField2;
		mQueryContent += random + "$";
		mQueryContent += RetainField1 + "$";
		mQueryContent += SubscriberPassword + "$";
		mQueryContent += timeStamp;
		return tripleDesEncrypt(SubscriberUserName, mQueryContent);
	}

	/**
	 * When m_Response is null this returns false without calling nextText, leaving the parser
	 * where it was. parseResponse ignores the returned flag.
	 */
	private boolean readSubscriberUserName(final XmlPullParser parser,
			final BctiResult result) throws IOException,
			XmlPullParserException {
		if (result.m_Response == null) {
			return false;
		}
		String value = parser.nextText();
		result.m_Response.put("SubscriberUserName", value);
		return true;
	}

	/**
	 * Same pattern for SubscriberToken: the element text is stored only when m_Response exists.
	 */
	private boolean readSubscriberToken(final XmlPullParser parser,
			final BctiResult result) throws IOException,
			XmlPullParserException {
		if (result.m_Response == null) {
			return false;
		}
		String value = parser.nextText();
		result.m_Response.put("SubscriberToken", value);
		return true;
	}

	/**
	 * Same pattern for the expiry time, stored as raw text without parsing.
	 */
	private boolean readSubscriberTokenExpireTime(final XmlPullParser parser,
			final BctiResult result) throws IOException,
			XmlPullParserException {
		if (result.m_Response == null) {
			return false;
		}
		String value = parser.nextText();
		result.m_Response.put("SubscriberTokenExpireTime", value);
		return true;
	}

	@Override
	protected boolean parseResponse(XmlPullParser parser, BctiResult result)
			throws IOException, XmlPullParserException {
		// A Response tag returns true, null from nextElement returns false, and tags not listed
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
			} else if (tagName.equals("SubscriberUserName")) {
				readSubscriberUserName(parser, result);
			} else if (tagName.equals("SubscriberToken")) {
				readSubscriberToken(parser, result);
			} else if (tagName.equals("SubscriberTokenExpireTime")) {
				readSubscriberTokenExpireTime(parser, result);
			} else if (tagName.equals("Response")) {
				return true;
			}
		}
		return false;
	}
}
