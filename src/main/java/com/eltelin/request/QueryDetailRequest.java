/*
 * Requests the detail of one item from the QueryDetail service and fills a BctiResult_QueryDetail
 * from the XML reply. The constructor puts the query arguments into the inherited params and
 * installs the result object. parseRoot then walks the children of Root. It takes the first
 * Programee item as the result item, and attaches the first program to it only when the program's
 * item code matches that item's code.
 */
package com.eltelin.request;

import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Program;
import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QueryDetail;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QueryDetailRequest extends BaseRequest {
	
	public static final String REQUEST_QUERY_DETAIL = "ReqQueryDetail";
	
	private static final String QUERY_PARAMS_FORMAT =
			"?UserGroup=%s" +
            "&CategoryCode=%s" +
            "&ItemType=%s" +
            "&ItemCode=%s" +
            "&TerminalKind=%s";
	
	public QueryDetailRequest(String categoryCode, String itemCode, String cpCode, int terminalType) {
		super(TYPE_HTTP_ALT);
		
		serviceName = "QueryDetail";
		params.putString("UserGroup", cpCode);
		params.putString("CategoryCode", categoryCode);
		// ItemType is fixed to "1" for this request; the caller cannot choose it.
		params.putString("ItemType", "1");
		params.putString("ItemCode", itemCode);
		params.putString("TerminalKind", String.valueOf(terminalType));
		
		result = new BctiResult_QueryDetail();
	}
	
	@Override
	protected boolean parseRoot(XmlPullParser xmlParser, BctiResult result) throws IOException, XmlPullParserException{
		// The depth of the current element is passed to nextElement so the scan stays inside this
		// Root.
		int depth = xmlParser.getDepth();
		
		while (true) {
			String name = nextElement(xmlParser, "Root", depth);
			// A null name from nextElement makes the whole parse report failure.
			if (name == null) return false;
			
			if (name.equals("Result")) {
				parseResultElement(xmlParser, result);
			} else if (name.equals("Programee")) {
				// Only the first parsed item is kept; a null or empty list leaves mItem as it was.
				List<BCTI_Item> items = BctiXmlParser.parseItemList(xmlParser, result);
				if (items != null && items.size() > 0){
					((BctiResult_QueryDetail)result).mItem = items.get(0);
				}
			} else if (name.equals("Programs")) {
				List<BCTI_Program> programs = BctiXmlParser.parseProgramList(xmlParser, result);
				if (programs != null && programs.size() > 0) {
					// 只取第一个program
					BCTI_Item item = ((BctiResult_QueryDetail)result).mItem;
					BCTI_Program program = programs.get(0);
					if (program != null && item != null) {
						if(item.getCode() != null && item.getCode().equals(program.getItemCode())) {
							item.setProgram(program);
						}
					}
				}
			}
			
			// The loop ends once nextElement yields the name Root.
			if ( name.equals("Root")) break;
		}

		return true;
	}

}
