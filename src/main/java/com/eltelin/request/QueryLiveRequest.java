/*
 * Asks the QueryLive service for live channel data at a time stamp and collects each channel with
 * its schedule into BctiResult_QueryLive. parseRoot dispatches the Result and Channel children of
 * Root. parseChannel copies the channel attributes into a BCTI_ChannelLive and scans its children
 * until the Channel name comes back. It passes each Schedule element to parseSchedule and finally
 * appends the channel to m_ChannelList.
 */
package com.eltelin.request;

import android.text.TextUtils;

import com.eltelin.BCTI_ChannelLive;
import com.eltelin.BCTI_Schedule;
import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QueryLive;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QueryLiveRequest extends BaseRequest {

	public static final String REQUEST_QUERY_LIVE = "ReqQueryLive";

	private static final String QUERY_PARAMS_FORMAT = "?ChannelCode=%s"
	        + "&TimeStamp=%s";

	public QueryLiveRequest(String code, String timestamp) {
		super(TYPE_HTTP_ALT);
		
		serviceName = "QueryLive";
		params.putString("ChannelCode", code);
		params.putString("TimeStamp", timestamp);
		
		result = new BctiResult_QueryLive();
	}

	/**
	 * Builds a schedule from the current element's attributes and sets it on the channel;
	 * attributes with other names are ignored.
	 */
	protected static boolean parseSchedule(XmlPullParser xmlParser, BCTI_ChannelLive media) throws IOException, XmlPullParserException {
		int count = xmlParser.getAttributeCount();
		BCTI_Schedule schedule = new BCTI_Schedule();
		for (int i = 0; i < count; i++) {
			String attrName = xmlParser.getAttributeName(i);
			String attrValue = xmlParser.getAttributeValue(i);
			if (attrName.equals("Status")) {
				if (!TextUtils.isEmpty(attrValue) && TextUtils
				        .isDigitsOnly(attrValue)) {
					schedule.setStatus(Integer.valueOf(attrValue));
				} else {
					schedule.setStatus(1);
				}
			} else if (attrName.equals("Name")) {
				schedule.setName(attrValue);
			} else if (attrName.equals("Desc")) {
				schedule.setDesc(attrValue);
			} else if (attrName.equals("StartTime")) {
				schedule.setStarttime(attrValue);
			} else if (attrName.equals("EndTime")) {
				schedule.setEndtime(attrValue);
			}
		}
		// Moves the parser one event past the Schedule start tag before the caller resumes its
		// scan.
		xmlParser.next();
		media.setSchedule(schedule);
		return true;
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
			} else if (name.equals("Channel")) {
				parseChannel(xmlParser, result);
			}

			if (name.equals("Root"))
				break;
		}

		return true;
	}
	
	protected boolean parseChannel(XmlPullParser xmlParser, BctiResult result) throws IOException {

		// The depth is taken before reading children so nextElement stays inside this Channel.
		int depth = xmlParser.getDepth();

		BCTI_ChannelLive media = new BCTI_ChannelLive();
		int count = xmlParser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String attrName = xmlParser.getAttributeName(i);
			String attrValue = xmlParser.getAttributeValue(i);
			if (attrName.equals("Code")) {
				media.setCode(attrValue);
			} else if (attrName.equals("Name")) {
				media.setName(attrValue);
			} else if (attrName.equals("Icon1")) {
				media.setIcon1(attrValue);
			} else if (attrName.equals("Icon2")) {
				media.setIcon2(attrValue);
			} else if (attrName.equals("BkImage1")) {
				media.setBKImage1(attrValue);
			} else if (attrName.equals("BkImage2")) {
				media.setBKImage2(attrValue);
			} else if (attrName.equals("ChannelID")) {
				media.setChannelID(attrValue);
			}
		}

		String name = null;
		// An XmlPullParserException inside the loop sets name to null and the loop tries again, so
		// the scan carries on past it. A null returned by nextElement itself returns false, and
		// the channel is not added.
		do {
			try {
				name = nextElement(xmlParser, "Channel", depth);
				if (name == null)
					return false;
				if (name.equals("Schedule")) {
					parseSchedule(xmlParser, media);
				}
			} catch (XmlPullParserException e) {
				name = null;
			}
		} while (name == null || !name.equals("Channel"));
		
		((BctiResult_QueryLive)result).m_ChannelList.add(media);

		return true;
	}

}
