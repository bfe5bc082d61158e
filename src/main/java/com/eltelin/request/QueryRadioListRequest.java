/*
 * Requests the channel list of type 2 from the QueryChannel service and stores it in
 * BctiResult_QueryChannelList. parseRoot reads the Result element and passes the Channels element
 * to BctiXmlParser.parseChannelList. Its return value replaces m_ChannelList.
 */
package com.eltelin.request;

import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QueryChannelList;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QueryRadioListRequest extends BaseRequest {

	public static final String REQUEST_RADIO_LIST = "ReqQueryRadioList";

	private static final String QUERY_PARAMS_FORMAT = "?Type=2";

	/**
	 * 请求查询radio列表xml，用于和服务器进行消息交互。
	 * 
	 */
	public QueryRadioListRequest() {
		super(TYPE_HTTP_ALT);
		
		serviceName = "QueryChannel";
		// Type is always "2", since the constructor takes no arguments.
		params.putString("Type", String.valueOf(2));
		
		result = new BctiResult_QueryChannelList();
	}

	@Override
	protected boolean parseRoot(XmlPullParser xmlParser, BctiResult result) throws IOException, XmlPullParserException {

		int depth = xmlParser.getDepth();

		while (true) {
			String name = nextElement(xmlParser, "Root", depth);
			// A null name from nextElement makes the parse report failure.
			if (name == null) {
				return false;
			}

			if (name.equals("Result")) {
				parseResultElement(xmlParser, result);
				
			} else if (name.equals("Channels")) {
				((BctiResult_QueryChannelList)result).m_ChannelList = BctiXmlParser.parseChannelList(xmlParser, result);
			}

			// The loop ends once nextElement yields the name Root.
			if (name.equals("Root"))
				break;
		}
		return true;
	}
}
