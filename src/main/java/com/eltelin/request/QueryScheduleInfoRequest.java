/*
 * Builds a schedule-info request for one channel and date range and parses its XML reply into a
 * BctiResult_QueryScheduleInfo. The constructor fills the params bundle and creates the result
 * object. Later, parseRoot walks the Root element: it reads the Result element and hands the
 * Schedules element to BctiXmlParser.
 */
package com.eltelin.request;

import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QueryScheduleInfo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QueryScheduleInfoRequest extends BaseRequest{
	
	public static final String ACTION_NAME = "ReqQueryScheduleInfo";
	
	private static final String URL_PARAMS_FORMAT = "?UserGroup=%s&ChannelCode=%s&StartDate=%s&EndDate=%s&PageIndex=%s&PageSize=%s&DayCount=%s";
	
	/**
	 * Always asks for page 1 with a page size of 999, so one page is requested. dayCount is sent
	 * as text; for example, 7 becomes "7".
	 */
	public QueryScheduleInfoRequest(String channelCode, String beginDate, String endDate, int dayCount, String strUserGroup) {
		super(TYPE_HTTP_ALT);
		serviceName = "QuerySchedule";
		params.putString("UserGroup", strUserGroup);
		params.putString("ChannelCode", channelCode);
		params.putString("StartDate", beginDate);
		params.putString("EndDate", endDate);
		params.putString("PageIndex", String.valueOf(1));
		params.putString("PageSize", String.valueOf(999));
		params.putString("DayCount", String.valueOf(dayCount));
		result = new BctiResult_QueryScheduleInfo();
	}
	/**
	 * Reads child elements until the name Root comes back. A null name ends with false, and any
	 * name other than Result or Schedules is passed over.
	 */
	@Override
	protected boolean parseRoot(XmlPullParser parser, BctiResult result) throws IOException, XmlPullParserException {
		int depth = parser.getDepth();
		String tagName;
		do {
			tagName = nextElement(parser, "Root", depth);
			if (tagName == null) {
				return false;
			}
			// The Schedules branch casts its result argument to BctiResult_QueryScheduleInfo, the
			// type the constructor creates.
			if (tagName.equals("Result")) {
				parseResultElement(parser, result);
			}else if(tagName.equals("Schedules")){
				((BctiResult_QueryScheduleInfo)result).info = BctiXmlParser.parseScheduleInfo(parser, result);
			}
		} while (!tagName.equals("Root"));
		return true;
	}
}
