/*
 * Builds a SearchPrograms call from keywords, search method and type, category, paging, a detail
 * flag and terminal kind, then parses Root into a BctiResult_QuerySearch. Items from Programee
 * become the search result and are indexed by code in itemsByCode. Each program from Programs is
 * then attached to the item with its item code. The index is filled only in the Programee branch,
 * so Programee must come before Programs for any program to be attached.
 */
package com.eltelin.request;

import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Program;
import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QuerySearch;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SearchRequest extends BaseRequest {
	public static final String REQUEST_TAG = "ReqQuerySearch";

	private static final String URL_FORMAT = "?UserGroup=%s"
			+ "&Keywords=%s"
			+ "&SearchMethod=%s"
			+ "&SearchType=%s"
			+ "&CategoryCode=%s"
			+ "&Withdetail=%s"
			+ "&PageIndex=%s"
			+ "&PageSize=%s"
			+ "&TerminalKind=%s";

	/**
	 * Maps item code to item for this request. It is written while parsing Programee and read
	 * while parsing Programs.
	 */
	private HashMap itemsByCode = new HashMap();

	public SearchRequest(String Keywords, String SearchMethod,
			String SearchType, String CategoryCode, int Page, int Count,
			boolean bDetail, String UserGroup, int TerminalKind) {
		super(TYPE_HTTP_ALT);
		serviceName = "SearchPrograms";
		params.putString("UserGroup", UserGroup);
		params.putString("Keywords", Keywords);
		params.putString("SearchMethod", SearchMethod);
		params.putString("SearchType", SearchType);
		params.putString("CategoryCode", CategoryCode);
		// The boolean is sent as "1" or "0".
		params.putString("Withdetail", String.valueOf(bDetail ? 1 : 0));
		params.putString("PageIndex", String.valueOf(Page));
		params.putString("PageSize", String.valueOf(Count));
		params.putString("TerminalKind", String.valueOf(TerminalKind));

		result = new BctiResult_QuerySearch();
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
				((BctiResult_QuerySearch) result).m_searchResultItemList = itemList;
				// Null entries are skipped. Because put replaces, a repeated code keeps the last
				// item with that code.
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
					// A program whose item code was not seen under Programee is dropped, so it
					// reaches no item.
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
