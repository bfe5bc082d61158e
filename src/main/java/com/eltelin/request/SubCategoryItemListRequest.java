/*
 * Builds a QueryProgramee call for one category page and parses Root into a
 * BctiResult_QuerySubCategoryItemList. Items under Programee become the result list and are
 * indexed by code. Each program under Programs is then attached to the item with the same code.
 * itemsByCode is filled only in the Programee branch, so the join needs Programee to come before
 * Programs.
 */
package com.eltelin.request;

import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Program;
import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QuerySubCategoryItemList;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SubCategoryItemListRequest extends BaseRequest {
	public static final String REQUEST_TAG = "ReqQuerySubCategoryItemList";

	private static final String URL_FORMAT = "?UserGroup=%s"
			+ "&CategoryCode=%s"
			+ "&PageIndex=%s"
			+ "&PageSize=%s"
			+ "&Withdetail=%s";

	/**
	 * Per-request index from item code to item, shared by the two parse branches.
	 */
	private HashMap itemsByCode = new HashMap();

	public SubCategoryItemListRequest(String CategoryCode, int Page, int Count,
			boolean Detail, String UserGroup) {
		super(TYPE_HTTP_ALT);
		serviceName = "QueryProgramee";
		params.putString("UserGroup", UserGroup);
		params.putString("CategoryCode", CategoryCode);
		params.putString("PageIndex", String.valueOf(Page));
		params.putString("PageSize", String.valueOf(Count));
		// With detail on, the value is "1&DetailType=2", which adds a second query pair after
		// Withdetail. That pair only survives if the value goes into the query string unescaped.
		params.putString("Withdetail", Detail ? "1&DetailType=2" : "0");
		result = new BctiResult_QuerySubCategoryItemList();
	}

	@Override
	protected boolean parseRoot(XmlPullParser parser, BctiResult result)
			throws IOException, XmlPullParserException {
		int startDepth = parser.getDepth();
		while (true) {
			String tagName = nextElement(parser, "Root", startDepth);
			if (tagName == null) {
				break;
			}

			if (tagName.equals("Result")) {
				parseResultElement(parser, result);
			}
			else if (tagName.equals("Programee")) {
				List itemList = BctiXmlParser.parseItemList(parser, result);
				((BctiResult_QuerySubCategoryItemList) result).m_subCategoryItemList = itemList;
				// Null items are skipped, and a repeated code keeps the last item.
				for (Object object : itemList) {
					BCTI_Item item = (BCTI_Item) object;
					if (item == null)
						continue;
					itemsByCode.put(item.getCode(), item);
				}
			}
			else if (tagName.equals("Programs")) {
				List programList = BctiXmlParser.parseProgramList(parser,
						result);
				for (Object object : programList) {
					BCTI_Program program = (BCTI_Program) object;
					if (program == null)
						continue;
					String itemCode = program.getItemCode();
					// Programs whose item code has no indexed item are ignored.
					if (itemsByCode.containsKey(itemCode)) {
						BCTI_Item item = (BCTI_Item) itemsByCode.get(itemCode);
						if (item == null)
							continue;
						item.setProgram(program);
					}
				}
			} else if (tagName.equals("Root")) {
				return true;
			}
		}
		return false;
	}
}
