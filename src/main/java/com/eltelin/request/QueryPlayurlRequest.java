/*
 * Requests a play URL for an item or clip from the Play service and stores it in
 * BctiResult_QueryPlayurl. The constructor fills params with user, item, clip, time range,
 * terminal and IP arguments, and adds drm=1 only when useDrm is set. parseRoot handles Result and
 * passes Response to the overriding parseResponse, which reads the text of each PlayURL child.
 */
package com.eltelin.request;

import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QueryPlayurl;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QueryPlayurlRequest extends BaseRequest {

	public static final String REQUEST_QUERY_PLAYURL = "ReqQueryPlayurl";

	private static final String QUERY_PARAMS_FORMAT = "?UserID=%s"
	        + "&UserGroup=%s" + "&TVProfile=%s" + "&UserToken=%s"
	        + "&CategoryCode=%s" + "&ItemType=%s" + "&ItemCode=%s"
	        + "&ClipCode=%s" + "&ServiceType=%s" + "&StartTime=%s"
	        + "&EndTime=%s" + "&TerminalKind=%s" + "&IP=%s";

	public QueryPlayurlRequest(String categoryCode, int itemType,
	        String itemCode, String clipCode, String serviceType,
	        String startTime, String endTime, String userIP, String cpCode,
	        String userId, String profileCode, String verifyToken,
	        int terminalType, boolean useDrm) {
		super(TYPE_HTTP_ALT);

		serviceName = "Play";
		params.putString("UserID", userId);
		params.putString("UserGroup", cpCode);
		params.putString("TVProfile", profileCode);
		params.putString("UserToken", verifyToken);
		params.putString("CategoryCode", categoryCode);
		// itemType and terminalType are sent as decimal strings, so itemType 1 becomes "1".
		params.putString("ItemType", String.valueOf(itemType));
		params.putString("ItemCode", itemCode);
		params.putString("ClipCode", clipCode);
		params.putString("ServiceType", serviceType);
		params.putString("StartTime", startTime);
		params.putString("EndTime", endTime);
		params.putString("TerminalKind", String.valueOf(terminalType));
		params.putString("IP", userIP);
		// Without DRM the drm key is absent altogether rather than sent as "0".
		if (useDrm) {
			params.putString("drm", "1");
		}
		result = new BctiResult_QueryPlayurl();
	}

	@Override
	protected boolean parseRoot(XmlPullParser xmlParser, BctiResult result) throws IOException, XmlPullParserException {
		int depth = xmlParser.getDepth();

		while (true) {
			String name = nextElement(xmlParser, "Root", depth);
			if (name == null)
				return false;

			if (name.equals("Result")) {
				parseResultElement(xmlParser, result);
			} else if (name.equals("Response")) {
				parseResponse(xmlParser, result);
			}

			if (name.equals("Root"))
				break;
		}
		return true;
	}

	/**
	 * 解析 Response 标签
	 */
	@Override
	protected boolean parseResponse(XmlPullParser xmlParser, BctiResult result) throws IOException, XmlPullParserException {

		// The depth of Response bounds the scan to its own children.
		int depth = xmlParser.getDepth();

		while (true) {
			String name = nextElement(xmlParser, "Response", depth);
			if (name == null)
				return false;

			// Each PlayURL overwrites playurl, so with several PlayURL elements the last one wins.
			if (name.equals("PlayURL")) {
				((BctiResult_QueryPlayurl) result).playurl = xmlParser
				        .nextText();
			}

			// The loop ends once nextElement yields the name Response.
			if (name.equals("Response"))
				break;
		}
		return true;
	}
}
