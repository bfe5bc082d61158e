/*
 * Queries QueryRecommendItemList for recommended items under a parent code and attaches each
 * item's program. parseRoot stores the Programee item list in m_RecommandList and indexes the same
 * items by code in itemMap. Each entry of a later Programs element is linked to the item whose
 * code equals its item code. Because the map and the list share item objects, linking through the
 * map changes the items in the result list, and Programee must come before Programs.
 */
package com.eltelin.request;

import android.util.Log;

import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Program;
import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QueryRecommandList;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 根据代码取得相应的推荐信息。
 */
public class QueryRecommendListRequest extends BaseRequest {

	public static final String REQUEST_QUERY_RECOMMEND = "ReqQueryRecommand";

	private static final String QUERY_PARAMS_FORMAT = "?UserID=%s"
	        + "&UserGroup=%s" + "&TVProfile=%s" + "&UserToken=%s"
	        + "&Code=%s" + "&Withdetail=%s" + "&PageIndex=%s"
	        + "&PageSize=%s" + "&TerminalKind=%s";
	/**
	 * Keyed by item code and never cleared, so it keeps entries from every Programee element read
	 * by this instance.
	 */
	private HashMap itemMap = new HashMap();

	/**
	 * 获取列表显示节目或者栏目信息
	 * 
	 * @param code
	 *            父栏目Code
	 * @param withdetail
	 *            是否获取子项细节
	 * @param pageIndex
	 *            当前页号
	 * @param pageSize
	 *            单页显示数量
	 * @param cpCode
	 *            cp标识
	 * @param userId
	 *            用户ID
	 * @param profileCode
	 *            机顶盒ID
	 * @param verifyToken
	 *            用户认证头
	 * @param terminalType
	 *            终端类型
	 */
	public QueryRecommendListRequest(String code, boolean withdetail,
	        int pageIndex, int pageSize, String cpCode,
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
		
		result = new BctiResult_QueryRecommandList();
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
				
				((BctiResult_QueryRecommandList)result).m_RecommandList = itemList;
				
				// The list is stored before indexing; the map holds the same objects, so programs
				// attached later appear in m_RecommandList.
				for (BCTI_Item item : itemList) {
					if (item != null) itemMap.put(item.getCode(),item);
				}
			} else if (name.equals("Programs")) {
				List<BCTI_Program> prom = BctiXmlParser.parseProgramList(xmlParser, result);
				for (BCTI_Program pro : prom) {
					
					if (pro != null) {
						String itemCode = pro.getItemCode();
						// Example: a program with item code "I7" is set on the indexed item "I7";
						// a program whose item code was never indexed is dropped.
						if (itemMap.containsKey(itemCode)) {
							BCTI_Item item = (BCTI_Item)itemMap.get(itemCode);
							if (item != null) {
								item.setProgram(pro);
							}
						}
					}
				}
			} 
			// The loop ends once nextElement yields the name Root.
			if (name.equals("Root"))
				break;
			
		}
		return true;
	}
}
