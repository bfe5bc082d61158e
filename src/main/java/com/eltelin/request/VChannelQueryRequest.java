/*
 * Builds a QueryVChannel call for a user, group, profile and terminal kind. It parses Root into a
 * BctiResult_QueryVChannel whose channelList comes from the VChannels element.
 */
package com.eltelin.request;

import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QueryVChannel;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VChannelQueryRequest extends BaseRequest {

	public VChannelQueryRequest(String UserId, String UserGroup,
			String TVProfile, int TerminalKind) {
		super(TYPE_HTTP_ALT);
		serviceName = "QueryVChannel";

		params.putString("UserId", UserId);
		params.putString("UserGroup", UserGroup);
		params.putString("TVProfile", TVProfile);
		params.putString("TerminalKind", String.valueOf(TerminalKind));

		result = new BctiResult_QueryVChannel();
	}

	@Override
	protected boolean parseRoot(XmlPullParser parser, BctiResult result)
			throws IOException, XmlPullParserException {
		// The VChannels list is parsed from the parser alone, without the result, while Result
		// still goes through the shared helper. A Root tag returns true and null returns false.
		int startDepth = parser.getDepth();
		while (true) {
			String tagName = nextElement(parser, "Root", startDepth);
			if (tagName == null) {
				break;
			}

			if (tagName.equals("Result")) {
				parseResultElement(parser, result);
			} else if (tagName.equals("VChannels")) {
				((BctiResult_QueryVChannel) result).channelList = BctiXmlParser
						.parseVChannelList(parser);
			} else if (tagName.equals("Root")) {
				return true;
			}
		}
		return false;
	}
}
