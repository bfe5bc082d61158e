/*
 * Requests a page of channels for a user group and reads them into a BctiResult_QueryChannelList.
 * parseRoot passes the Result element to parseResultElement and the Channels element to
 * BctiXmlParser.parseChannelList, storing the returned list.
 */
package com.eltelin.request;

import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QueryChannelList;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QueryChannelListRequest extends BaseRequest {
	public static final String requestName = "ReqQueryChannelList";
	private static final String queryTemplate = "?UserGroup=%s&PageIndex=%s&PageSize=%s";

	public QueryChannelListRequest(int pageIndex, int pageSize, int version,
			String userGroup,int TerminalKind) {
		super(TYPE_HTTP_ALT);
		this.serviceName="QueryChannel";
		params.putString("UserGroup", userGroup);
		params.putString("TerminalKind", String.valueOf(TerminalKind));
		params.putString("PageIndex", String.valueOf(pageIndex));
		params.putString("PageSize", String.valueOf(pageSize));
		// A version of -1 leaves out the Version parameter. Any other value, including 0, is
		// stored as decimal text.
		if(version!=-1){
			params.putString("Version", String.valueOf(version));
		}
		
		result = new BctiResult_QueryChannelList();
	}

	@Override
	protected boolean parseRoot(XmlPullParser parser, BctiResult result1)
			throws IOException, XmlPullParserException {

		boolean res = true;
		int parentDepth = parser.getDepth();
		String nodeName;
		while (true) {
			// Returns false if nextElement gives null before the Root name is met, and true
			// otherwise.
			nodeName = nextElement(parser, "Root", parentDepth);
			if (nodeName == null) {
				res = false;
				break;
			}
			if (nodeName.equals("Result")) {
				parseResultElement(parser, result1);
			} else if (nodeName.equals("Channels")) {
				((BctiResult_QueryChannelList) result1).m_ChannelList = BctiXmlParser.parseChannelList(parser,
						result1);
			}

			if (nodeName.equals("Root")) {
				break;
			}
		}
		return res;
	}
}
