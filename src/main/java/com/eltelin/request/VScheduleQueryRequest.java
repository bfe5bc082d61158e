/*
 * Builds a QueryVSchedule call for one program code and date range. It parses Root into a
 * BctiResult_QueryVSchedule with a trailer from the Trailer element and a schedule list from
 * VSchedules.
 */
package com.eltelin.request;

import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QueryVSchedule;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VScheduleQueryRequest extends BaseRequest {

	public VScheduleQueryRequest(String UserID, String UserGroup,
			String TVProfile, int TerminalKind, String ProgramCode,
			String StartDate, String EndDate) {
		super(TYPE_HTTP_ALT);
		serviceName = "QueryVSchedule";

		params.putString("UserId", UserID);
		params.putString("UserGroup", UserGroup);
		params.putString("TVProfile", TVProfile);
		params.putString("TerminalKind", String.valueOf(TerminalKind));
		params.putString("ProgramCode", ProgramCode);
		// The dates are sent exactly as the caller formats them; nothing here checks or converts
		// them.
		params.putString("StartDate", StartDate);
		params.putString("EndDate", EndDate);

		result = new BctiResult_QueryVSchedule();
	}

	@Override
	protected boolean parseRoot(XmlPullParser parser, BctiResult result)
			throws IOException, XmlPullParserException {
		// Trailer and VSchedules are parsed from the parser alone and stored on the typed result.
		// A Root tag returns true, and null from nextElement returns false.
		int startDepth = parser.getDepth();
		while (true) {
			String tagName = nextElement(parser, "Root", startDepth);
			if (tagName == null) {
				break;
			}

			if (tagName.equals("Result")) {
				parseResultElement(parser, result);
			} else if (tagName.equals("Trailer")) {
				((BctiResult_QueryVSchedule) result).trailer = BctiXmlParser
						.parseTrailer(parser);
			} else if (tagName.equals("VSchedules")) {
				((BctiResult_QueryVSchedule) result).scheduleList = BctiXmlParser
						.parseVScheduleList(parser);
			} else if (tagName.equals("Root")) {
				return true;
			}
		}
		return false;
	}
}
