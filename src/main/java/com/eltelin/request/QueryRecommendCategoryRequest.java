/*
 * Queries QueryRecommendItemList for recommended categories and names each category after the
 * matching item. parseRoot indexes every Programee item by code in itemMap. For each Categorys
 * element, it renames the categories whose code is a key there and stores the list in
 * m_categoryList. The map is an instance field that is never cleared, and renaming only works if
 * Programee comes before Categorys.
 */
package com.eltelin.request;

import android.util.Log;

import com.eltelin.BCTI_Category;
import com.eltelin.BCTI_Item;
import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QueryRecomCategoryList;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QueryRecommendCategoryRequest extends BaseRequest {

	public static final String REQUEST_QUERY_RECOMMEND = "ReqQueryRecommand";

	private static final String QUERY_PARAMS_FORMAT = "?UserID=%s"
	        + "&UserGroup=%s" + "&TVProfile=%s" + "&UserToken=%s"
	        + "&Code=%s" + "&Withdetail=%s" + "&PageIndex=%s"
	        + "&PageSize=%s" + "&TerminalKind=%s" + "&DetailType=%s";
	/**
	 * Keyed by item code; an item with a code already present replaces the earlier entry.
	 */
	private HashMap itemMap = new HashMap();

	public QueryRecommendCategoryRequest(String code, boolean withdetail,
	        int pageIndex, int pageSize, String detailType, String cpCode,
	        String userId, String profileCode, String verifyToken,
	        int terminalType) {
		super(TYPE_HTTP_ALT);
		
		serviceName = "QueryRecommendItemList";
		params.putString("UserID", userId);
		params.putString("UserGroup", cpCode);
		params.putString("TVProfile", profileCode);
		params.putString("UserToken", verifyToken);
		params.putString("Code", code);
		// The flag is sent as 1 for true and 0 for false.
		params.putString("Withdetail", String.valueOf(withdetail ? 1 : 0));
		params.putString("PageIndex", String.valueOf(pageIndex));
		params.putString("PageSize", String.valueOf(pageSize));
		params.putString("TerminalKind", String.valueOf(terminalType));
		params.putString("DetailType", detailType);
		
		result = new BctiResult_QueryRecomCategoryList();
	}

	@Override
	protected boolean parseRoot(XmlPullParser xmlParser, BctiResult result) throws IOException, XmlPullParserException {
		
		Log.i("BctiService", "*******************************************");
		
		int depth = xmlParser.getDepth();

		while (true) {
			String name = nextElement(xmlParser, "Root", depth);
			if (name == null) {
				return false;
			}

			if (name.equals("Result")) {
				parseResultElement(xmlParser, result);
			} else if (name.equals("Programee")) {
				List<BCTI_Item> itemList = BctiXmlParser.parseItemList(xmlParser, result);
				
				for (BCTI_Item item : itemList) {
					// HashMap accepts a null key, so an item with a null code is stored under null
					// and would match a category whose code is null.
					if (item != null) itemMap.put(item.getCode(),item);
				}
				
			}else if (name.equals("Categorys")) {
				List<BCTI_Category> cateList = BctiXmlParser.parseCategoryList(xmlParser, result);
				for (BCTI_Category cate : cateList) {
					if (cate != null) {
						String cateCode = cate.getCode();
						// Example: an item with code "C01" named "Films" renames category "C01" to
						// "Films"; categories with no matching item keep their own names.
						if (itemMap.containsKey(cateCode)) {
							BCTI_Item item = (BCTI_Item)itemMap.get(cateCode);
							cate.setName(item.getName());
						}
					}
				}
				((BctiResult_QueryRecomCategoryList)result).m_categoryList = cateList;
			}
			// The loop ends once nextElement yields the name Root.
			if (name.equals("Root"))
				break;
			
		}
		return true;
	}
}
