/*
 * Requests one page of a category's contents and reads it into a BctiResult_QueryCategoryList. The
 * constructor stores the category code, user details, page index and size, and terminal kind,
 * converting the ints to decimal text. parseRoot walks Root and hands Result to
 * parseResultElement. It passes the Categorys element to BctiXmlParser.parseCategoryList and
 * stores the returned list on the result.
 */
package com.eltelin.request;

import android.util.Log;

import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QueryCategoryList;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QueryCategoryListRequest extends BaseRequest{
	public static final String requestName = "ReqQueryCategoryList";
	private static final String queryTemplate="?CategoryCode=%s&UserID=%s&UserToken=%s&UserGroup=%s&TVProfile=%s&PageIndex=%d&PageSize=%d&TerminalKind=%d";

	public QueryCategoryListRequest(String categoryCode,
			int pageIndex, int pageSize, String userGroup,
			String UserID, String TVProfile, String UserToken,int TerminalKind) {
		super(TYPE_HTTP_ALT);
		this.serviceName="QueryCategory";
		
		params.putString("CategoryCode", categoryCode);

		params.putString("UserID", UserID);
		params.putString("UserToken", UserToken);
		params.putString("UserGroup", userGroup);
		params.putString("TVProfile", TVProfile);			
		
		params.putString("PageIndex", String.valueOf(pageIndex));
		params.putString("PageSize", String.valueOf(pageSize));
		params.putString("TerminalKind", String.valueOf(TerminalKind));
		
		// parseRoot casts to this subtype when it stores the category list.
		result=new BctiResult_QueryCategoryList();
	}
	@Override
	protected boolean parseRoot(XmlPullParser parser, BctiResult result1)
	throws IOException, XmlPullParserException {
		Log.i("BctiService", "*******************************************");
		boolean res=true;		
		String nodeName;
		// A null from nextElement ends parsing with false, and meeting the Root name ends it with
		// true. The banner logged above is written on every call.
		int parentDepth = parser.getDepth();

		while(true){
			nodeName=nextElement(parser, "Root",parentDepth);
			if(nodeName==null){
				res=false;
				break;
			}else if(nodeName.equals("Result")){
				parseResultElement(parser, result1);
			}else if(nodeName.equals("Categorys")){
				List list=BctiXmlParser.parseCategoryList(parser, result1);
				((BctiResult_QueryCategoryList)result1).m_CategoryList=list;
			}
			if(nodeName.equals("Root")){
				break;
			}
		}		
		return res;
	}
}
