/*
 * Builds a QueryVLive call for one channel with user, group, profile, token, terminal kind and
 * subscriber token. It parses Root into a BctiResult_QueryVLive holding the Result status and the
 * channel parsed from VChannel. It sends the same service name and keys as
 * VChannelDetailQueryRequest.
 */
package com.eltelin.request;

import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QueryVLive;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VLiveQueryRequest extends BaseRequest {

	public VLiveQueryRequest(String UserID, String UserGroup, String TVProfile,
			String UserToken, String ChannelID, int TerminalKind,
			String SubscriberToken) {
		super(TYPE_HTTP_ALT);
		serviceName = "QueryVLive";

		params.putString("UserId", UserID);
		params.putString("UserGroup", UserGroup);
		params.putString("TVProfile", TVProfile);
		params.putString("UserToken", UserToken);
		params.putString("ChannelID", ChannelID);
		params.putString("TerminalKind", String.valueOf(TerminalKind));
		params.putString("SubscriberToken", SubscriberToken);

		result = new BctiResult_QueryVLive();
	}

	@Override
	protected boolean parseRoot(XmlPullParser parser, BctiResult result)
			throws IOException, XmlPullParserException {
		// A Root tag returns true and null from nextElement returns false. The cast assumes result
		// is the BctiResult_QueryVLive made in the constructor.
		int startDepth = parser.getDepth();
		while (true) {
			String tagName = nextElement(parser, "Root", startDepth);
			if (tagName == null) {
				break;
			}

			if (tagName.equals("Result")) {
				parseResultElement(parser, result);
			} else if (tagName.equals("VChannel")) {
				((BctiResult_QueryVLive) result).channel = BctiXmlParser
						.parseVChannelDetail(parser, result);
			} else if (tagName.equals("Root")) {
				return true;
			}
		}
		return false;
	}
}
