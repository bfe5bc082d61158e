/*
 * Builds a QueryTrailer call for one item code with DetailType 1, and parses Root into a
 * BctiResult_QueryTrailer that holds a single item. Only the first Programee entry is kept as
 * mItem. Only the first Programs entry is attached to it, and only when its item code equals the
 * item's code.
 */
package com.eltelin.request;

import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Program;
import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QueryTrailer;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrailerQueryRequest extends BaseRequest {
	public static final String REQUEST_TAG = "ReqQueryTrailer";

	public TrailerQueryRequest(String UserID, String UserGroup,
			String TVProfile, String UserToken, String Code, int TerminalKind) {
		super(TYPE_HTTP_ALT);
		serviceName = "QueryTrailer";
		params.putString("UserID", UserID);
		params.putString("UserGroup", UserGroup);
		params.putString("TVProfile", TVProfile);
		params.putString("UserToken", UserToken);
		params.putString("DetailType", "1");
		params.putString("ItemCode", Code);
		params.putString("TerminalKind", String.valueOf(TerminalKind));
		result = new BctiResult_QueryTrailer();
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
				// A null or empty item list leaves mItem as it was.
				if (itemList != null && itemList.size() > 0) {
					((BctiResult_QueryTrailer) result).mItem = (BCTI_Item) itemList
							.get(0);
				}
			}
			else if (tagName.equals("Programs")) {
				List programList = BctiXmlParser.parseProgramList(parser,
						result);
				// Programs is matched against the stored mItem, so it must follow Programee. The
				// continue skips to the next element when the program, the item or the item's code
				// is null.
				if (programList != null && programList.size() > 0) {
					BCTI_Item item = ((BctiResult_QueryTrailer) result).mItem;
					BCTI_Program program = (BCTI_Program) programList.get(0);
					if (program == null || item == null
							|| item.getCode() == null)
						continue;
					String itemCode = item.getCode();
					// For example, item code A1 and program item code A1 link. Any other program
					// code, including null, leaves the item without a program.
					if (itemCode.equals(program.getItemCode())) {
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
