/*
 * Requests the recorded-program list of a channel from QueryReview and appends one BCTI_Review per
 * Channel element to BctiResult_QueryReview. parseRoot dispatches Result and Channel. parseChannel
 * reads only the Code, Name, StartTime and EndTime attributes and does not read child elements.
 */
package com.eltelin.request;

import com.eltelin.BCTI_Review;
import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QueryReview;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 获取录播节目信息
 * 
 */
public class QueryReviewRequest extends BaseRequest {

	public static final String REQUEST_QUERY_REVIEW = "ReqQueryLive";

	private static final String QUERY_PARAMS_FORMAT = "?ChannelCode=%s";

	/**
	 * 请求获取回播节目单xml请求字符串，用于和服务器进行消息交互。
	 * 
	 * @param code
	 *            频道代码
	 */
	public QueryReviewRequest(String code) {
		super(TYPE_HTTP_ALT);
		
		serviceName = "QueryReview";
		params.putString("ChannelCode", code);
		
		result = new BctiResult_QueryReview();
	}

	@Override
	protected boolean parseRoot(XmlPullParser xmlParser, BctiResult result) throws IOException, XmlPullParserException{
		// The depth of Root bounds the scan to its own children.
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
	
	protected boolean parseChannel(XmlPullParser xmlParser, BctiResult result) throws IOException, XmlPullParserException {
		
		BCTI_Review media=new BCTI_Review();
		int count = xmlParser.getAttributeCount();
		for (int i=0;i<count;i++)
		{
			String attrName = xmlParser.getAttributeName(i);
			String attrValue = xmlParser.getAttributeValue(i);

			if (attrName.equals("Code"))
			{
				media.setCode(attrValue);
			}else if(attrName.equals("Name")){
				media.setName(attrValue);
			}else if(attrName.equals("StartTime")){
				media.setStartTime(attrValue);
			}else if(attrName.equals("EndTime")){
				media.setEndTime(attrValue);
			}
		}
		
		// Moves one event past the Channel start tag. Any children are left to the scan in
		// parseRoot, which ignores names other than Result, Channel and Root.
		xmlParser.next();
		
		((BctiResult_QueryReview)result).m_ChannelList.add(media);
		
		// Always reports success once the attributes are copied and the review is added.
		return true;
	}
}
