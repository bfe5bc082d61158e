/*
 * Builds a QuerySchedule call for one channel and date range. It parses the reply's Root element
 * into a BctiResult_QueryScheduleList holding the Result status and the list from Schedules.
 */
package com.eltelin.request;

import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QueryScheduleList;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScheduleQueryRequest extends BaseRequest {
	public static final String REQUEST_TAG = "ReqQueryScheduleList";

	private static final String URL_FORMAT = "?UserGroup=%s&ChannelCode=%s&StartDate=%s&EndDate=%s&PageIndex=%s&PageSize=%s";

	public ScheduleQueryRequest(String ChannelCode, String StartDate,
			String EndDate, String UserGroup) {
		super(TYPE_HTTP_ALT);
		serviceName = "QuerySchedule";
		params.putString("UserGroup", UserGroup);
		params.putString("ChannelCode", ChannelCode);
		params.putString("StartDate", StartDate);
		params.putString("EndDate", EndDate);
		// Paging is fixed at page 1 with size 999, so one request asks for up to 999 entries and
		// this class never asks for a later page.
		params.putString("PageIndex", String.valueOf(1));
		params.putString("PageSize", String.valueOf(999));
		result = new BctiResult_QueryScheduleList();
	}

	@Override
	protected boolean parseRoot(XmlPullParser parser, BctiResult result)
			throws IOException, XmlPullParserException {
		// Result goes to the shared helper, Schedules is parsed by BctiXmlParser, a Root tag
		// returns true, and null ends the loop with false. The cast assumes result is the
		// BctiResult_QueryScheduleList made in the constructor.
		int startDepth = parser.getDepth();
		while (true) {
			String tagName = nextElement(parser, "Root", startDepth);
			if (tagName == null) {
				break;
			}

			if (tagName.equals("Result")) {
				parseResultElement(parser, result);
			} else if (tagName.equals("Schedules")) {
				((BctiResult_QueryScheduleList) result).m_ScheduleList = BctiXmlParser
						.parseScheduleList(parser, result);
			} else if (tagName.equals("Root")) {
				return true;
			}
		}
		return false;
	}

}
