/*
 * Queries the QueryFilterPrograms service for a filtered, paged program list and stores the reply
 * as items in a BctiResult_QuerySubCategoryItemList. The constructor turns each numeric filter
 * into a decimal string in params. parseRoot reads the Result and Programs children of Root. Each
 * non-null program is wrapped in a new item that copies its code, name and description, gets type
 * 1 and links back to the program.
 */
package com.eltelin.request;

import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Program;
import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QuerySubCategoryItemList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QueryFilterProgramsRequest extends BaseRequest{
	
	public static final String REQUEST_QUERY_FILTER_PROGRAMS = "ReqQueryFilterPrograms";
	
	private static final String QUERY_PARAMS_FORMAT = 
            "?UserGroup=%s" +
            "&Type=%s" +
            "&Genre=%s" +
            "&Region=%s" +
            "&Year=%s" +
            "&Order=%s" +
            "&PageIndex=%s" +
            "&PageSize=%s";
	
	/**
	 * regin is sent as the Region argument.
	 */
	public QueryFilterProgramsRequest(String type, int genre, int regin, int year, int order, int pageIndex, int pageSize, String cpCode) {
		super(TYPE_HTTP_ALT);
		
		serviceName = "QueryFilterPrograms";
		params.putString("UserGroup", cpCode);
		params.putString("Type", type);
		// Numeric filters are sent as decimal text, so genre 3 becomes "3".
		params.putString("Genre", String.valueOf(genre));
		params.putString("Region", String.valueOf(regin));
		params.putString("Year", String.valueOf(year));
		params.putString("Order", String.valueOf(order));
		params.putString("PageIndex", String.valueOf(pageIndex));
		params.putString("PageSize", String.valueOf(pageSize));
		
		result = new BctiResult_QuerySubCategoryItemList();
	}

	@Override
	protected boolean parseRoot(XmlPullParser xmlParser, BctiResult result) throws IOException, XmlPullParserException{
		int depth = xmlParser.getDepth();
		
		while (true) {
			String name = nextElement(xmlParser, "Root", depth);
			if (name == null) return false;
			
			if (name.equals("Result")) {
				parseResultElement(xmlParser, result);
			}
			else if (name.equals("Programs")) {
				List<BCTI_Program> programs = BctiXmlParser.parseProgramList(xmlParser, result);
				
				// 将每个program封装成item
				List<BCTI_Item> items = new ArrayList<BCTI_Item>();
				for(BCTI_Program p : programs) {
					// Null programs are skipped, so the item list can be shorter than the program
					// list.
					if(p != null) {
						BCTI_Item item = new BCTI_Item();
						item.setCode(p.getCode());
						item.setName(p.getName());
						// Every wrapped item gets type 1, whatever the program is.
						item.setType(1);
						item.setDesc(p.getDesc());
						item.setProgram(p);
						items.add(item);
					}
				}
				
				((BctiResult_QuerySubCategoryItemList)result).m_subCategoryItemList = items;
				
			}
			
			// The loop ends once nextElement yields the name Root.
			if ( name.equals("Root")) break;
		}

		return true;
	}
	
	
}
