/*
 * Builds BCTI_* model objects and lists from an XmlPullParser that is positioned on an element's
 * start tag. List methods such as parseProgramList, parseChannelList and parseCategoryList record
 * the depth of the container. They call seekTagName repeatedly to find its direct children, hand
 * each matching child to an element parser, and stop at the container's end tag or the end of the
 * document. Element parsers read attributes into a new model object; some also loop with
 * seekTagName over their own children and return only after the element's end tag, while
 * attribute-only ones leave the parser on the start tag for the caller's next scan. The class
 * holds no fields, so the shared parser's position is the only state: each call must start on the
 * start tag it expects, and the caller resumes from wherever the callee left the cursor.
 */
package com.eltelin.request;

import android.text.TextUtils;

import com.eltelin.BCTI_Category;
import com.eltelin.BCTI_Channel;
import com.eltelin.BCTI_Filter;
import com.eltelin.BCTI_Filteritem;
import com.eltelin.BCTI_Item;
import com.eltelin.BCTI_Program;
import com.eltelin.BCTI_Schedule;
import com.eltelin.BCTI_ScheduleInfo;
import com.eltelin.BCTI_Trailer;
import com.eltelin.BCTI_VChannel;
import com.eltelin.BCTI_VChannelDetail;
import com.eltelin.BCTI_VProgram;
import com.eltelin.BCTI_VSchedule;
import com.eltelin.BCTI_VideoClip;
import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_QueryChannelList;
import com.eltelin.result.BctiResult_QueryList;
import com.eltelin.result.BctiResult_QueryScheduleList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BctiXmlParser {
	
	// Returns the name of the next direct child start tag, the parent name once the
	// parent's end tag is reached, or null at the end of the document.
	private static String seekTagName(XmlPullParser parser, String parent, int depth) throws IOException, XmlPullParserException{
    	
    	// Stays null when the stream ends before a matching tag, which every caller treats as the
    	// signal to stop its loop.
    	String tagName = null;
        // Advances before the first check so the start tag the caller sits on is never returned
        // again; each later call resumes from the event after the previous match.
        int type = parser.next();
        do {
	        if (type != XmlPullParser.END_DOCUMENT &&  type != XmlPullParser.START_DOCUMENT) {
	            if (type == XmlPullParser.START_TAG) {
	            	// getDepth on a start tag counts that element, so with the container at depth
	            	// d its children report d+1; for example with Programs at depth 2 a Program
	            	// tag reports 3 and is returned, while a VideoClip inside it reports 4 and is
	            	// passed over.
	            	if(parser.getDepth() == depth + 1){
	            		tagName = parser.getName();
	            		break;
	            	}
	            } else if (type == XmlPullParser.END_TAG) {
	            	// The end tag is matched by name alone, at any depth, so a nested element
	            	// sharing the parent's name also ends the scan; text, comments and other end
	            	// tags fall through to the next event.
	            	if(parser.getName().equals(parent)){
	            		tagName = parent;
	            		break;
	            	}
	            }
	        }
        	type = parser.next();
		} while (type != XmlPullParser.END_DOCUMENT);
        return tagName;
    }
	
	/**
	 * Expects the parser on the filter start tag and collects one BCTI_Filter per direct type
	 * child; a parse error from the scan is thrown to the caller rather than retried.
	 */
	public static List parseFilters(XmlPullParser parser) throws IOException,
	XmlPullParserException {
		
		List list = new ArrayList();
		// Taken before any scan moves the parser, so it is the depth of the filter tag itself.
		int depth = parser.getDepth();

		while (true) {
			String tagName = seekTagName(parser, "filter", depth);
			if (tagName == null) {
				break;

			} else if (tagName.equals("type")) {
				// parseFilter consumes everything up to the type end tag, so the next scan resumes
				// after this filter.
				BCTI_Filter filter = parseFilter(parser);
				if (filter != null) {
					list.add(filter);
				}
			}

			if (tagName.equals("filter")) {
				break;
			}

		}

		// Empty when the element has no type children or the document ends before any.
		return list;
	}
	
	/**
	 * Fills nTotalCount from the current element, then gathers an item for each direct Item child
	 * until the Programee end tag; result must be a BctiResult_QueryList, or the cast throws
	 * ClassCastException once a non-empty TotalCount is seen.
	 */
	public static List parseItemList(XmlPullParser parser, BctiResult result) throws IOException{
		
		List itemList = new ArrayList();
		int depth = parser.getDepth();
        // Attributes are read now, while the parser is still on the container's start tag; the
        // first scan moves it away.
        int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
        	String attributeName = parser.getAttributeName(i);
        	String attributeValue = parser.getAttributeValue(i); ;
        	// Every attribute is parsed as an int, not only TotalCount; a non-numeric value leaves
        	// 0, so TotalCount="25" stores 25 but TotalCount="abc" stores 0.
        	int intValue = 0;
            try {
            	intValue = Integer.valueOf(attributeValue);
            } catch (NumberFormatException e) {
                // Keep the default value on bogus input
            }
            
        	// Empty or absent values skip the assignment, leaving nTotalCount as it was.
        	if(!TextUtils.isEmpty(attributeValue) ) {
        		if(attributeName.equals("TotalCount") ){
        			((BctiResult_QueryList)result).nTotalCount = intValue;
        		}
        	}
        }

        while (true) {
	        String tagName = null;
	        try {
			 tagName = seekTagName(parser, "Programee", depth);
	        }
	        catch(XmlPullParserException e){
	        	continue;
	        }
	        if(tagName == null){
	        	break;
	        }
	        if (tagName.equals("Item")) {
	        	// parseItem reads attributes only and leaves the parser on the Item start tag, so
	        	// the following scan walks through the item's content, passing deeper tags by
	        	// depth.
	        	BCTI_Item item = parseItem(parser, result);
                if (item != null) {
                	itemList.add(item);
                }
	        }

	        if(tagName != null && tagName.equals("Programee")){
	        	break;
	        }
		}
        
        // Items appear in document order; the list is empty if none are found before the end tag
        // or the end of the document.
        return itemList;
	}
	
	/**
	 * Fills program from the text-only children StartTime, Name, Code, SmallImage and BigImage of
	 * the current Program element and returns after the Program end tag; other children are passed
	 * over.
	 */
	public static void parseVProgramFields(XmlPullParser parser, BCTI_VProgram program ) throws IOException,XmlPullParserException{
		 int depth = parser.getDepth();

	        while (true) {
			        String tagName = null;
			        
			        try
			        {
			        	tagName = seekTagName(parser, "Program", depth);
			        }
			        catch(XmlPullParserException e){
			        	continue;
			        }
			        
			        if(tagName == null){
			        	break;
			        }
			        else if (tagName.equals("StartTime")) {
				             // nextText leaves the parser on this child's end tag, so the next
				             // scan moves to the following sibling; a child with nested markup
				             // makes nextText throw, and that exception leaves this method because
				             // only the scan is inside the try.
				             program.setStartTime(parser.nextText());
			        } else if (tagName.equals("Name")) {
			                program.setName(parser.nextText());
			        }else if (tagName.equals("Code")) {
			                program.setCode(parser.nextText());
			        }else if (tagName.equals("SmallImage")) {
			                program.setSmallImage(parser.nextText());
			        }else if (tagName.equals("BigImage")) {
			                program.setBigImage(parser.nextText());
			        }

			        // Stopping on the Program end tag hands control back with the parser just past
			        // this element's content.
			        if(tagName != null && tagName.equals("Program")){
			        	break;
			        }
			 }
	}
	
	// call this method when current event is Tag
	public static BCTI_Filter parseFilter(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		// Depth of the type start tag, used to pick out its direct children.
		int depth = parser.getDepth();

		int attributeCount = parser.getAttributeCount();
		BCTI_Filter filter = new BCTI_Filter();
		for (int i = 0; i < attributeCount; i++) {
			String attributeName = parser.getAttributeName(i);;
			String attribueValue =  parser.getAttributeValue(i); ;
			// Empty values are skipped, so an empty name or code never reaches the setter.
			if (TextUtils.isEmpty(attribueValue)) {
				continue;
			}

			if (attributeName.equals("name")) {
				filter.setName(attribueValue);
			} else if (attributeName.equals("code")) {
				filter.setCode(attribueValue);
			}
		}

		while (true) {
			String tagName = seekTagName(parser, "type", depth);
			if (tagName == null) {
				break;
			}

			// Every child other than the closing type name is parsed into a BCTI_Filteritem, but
			// only genre, region, year and order items are kept, each appended to the list of the
			// same name.
			if(!tagName.equals("type")){
			// parseFilterItem reads attributes only, so grandchildren of this child are passed
			// over by the depth check on later scans.
			BCTI_Filteritem item = parseFilterItem(parser);
			if (tagName.equals("genre")) {
				filter.getGenreFilteritemList().add(item);
			} else if (tagName.equals("region")) {
				filter.getRegionFilteritemList().add(item);
			} else if (tagName.equals("year")) {
				filter.getYearFilteritemList().add(item);
			} else if (tagName.equals("order")) {
				filter.getOrderFilteritemList().add(item);
			}
			}
			// Returning after the type end tag lets parseFilters continue with the next sibling.
			if (tagName.equals("type")) {
				break;
			}

		}

		// If the document ends first, the partly filled filter is still returned.
		return filter;
	}
	
	//parse item elements of itemList
	public static  BCTI_Item parseItem(XmlPullParser parser, BctiResult result){
    	
		// Built from the Item start tag's attributes only; the parser is not moved.
		BCTI_Item item = new BCTI_Item();
    	
        int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
        	String attributeName = parser.getAttributeName(i);
        	String  attributeValue = parser.getAttributeValue(i); 
            
        	if(TextUtils.isEmpty(attributeValue)) {
        		continue;
        	}
        	// Parsed for every attribute, but only Type uses it; a non-numeric Type becomes 0, for
        	// example Type="3" gives 3 and Type="x" gives 0.
        	int intValue = 0;
            try {
                intValue = Integer.valueOf(attributeValue);
            } catch (NumberFormatException e) {
                // Keep the default value on bogus input
            }
            if(attributeName.equals("Type")){
            	item.setType(intValue);
            }
            else if(attributeName.equals("Code")){
            	item.setCode(attributeValue);
            }
            else if(attributeName.equals("ParentCode")){
            	item.setParentCode(attributeValue);
            }
            else if(attributeName.equals("Name")){
            	item.setName(attributeValue);
            }
            else if(attributeName.equals("StartTime")){
            	item.setStartTime(attributeValue);
            }
            else if(attributeName.equals("EndTime")){
            	item.setEndTime(attributeValue);
            }
            else if(attributeName.equals("Desc")){
            	item.setDesc(attributeValue);
            }
            else if(attributeName.equals("Icon1")){
            	item.setIcon1(attributeValue);
            }
            else if(attributeName.equals("Icon2")){
            	item.setIcon2(attributeValue);
            }
            else if(attributeName.equals("Summary")){
            	item.setSummary(attributeValue);
            }
        }
        
        return item;
	}
	
	// call this method when current event is Tag
	public static BCTI_Filteritem parseFilterItem(XmlPullParser parser) {
		int attributeCount = parser.getAttributeCount();

		// Reads only name and code from the current tag's attributes and leaves the parser where
		// it is.
		BCTI_Filteritem filteritem = new BCTI_Filteritem();
		for (int i = 0; i < attributeCount; i++) {
			String attributeName = parser.getAttributeName(i);
			String attribueValue = parser.getAttributeValue(i);
			if (TextUtils.isEmpty(attribueValue)) {
				continue;
			}

			if (attributeName.equals("name")) {
				filteritem.setName(attribueValue);
			} else if (attributeName.equals("code")) {
				filteritem.setCode(attribueValue);
			}

		}

		return filteritem;
	}
	
	/**
	 * Reads TotalCount into result cast to BctiResult_QueryList, then returns one BCTI_Program per
	 * direct Program child, stopping at the Programs end tag.
	 */
	public static List parseProgramList(XmlPullParser parser,BctiResult result) throws IOException,  XmlPullParserException{
		
		int depth = parser.getDepth();
		 int attributeCount = parser.getAttributeCount();
         for (int i = 0; i < attributeCount; i++) {
         	String attributeName = parser.getAttributeName(i);
         	String attributeValue = parser.getAttributeValue(i); 
            if(TextUtils.isEmpty(attributeValue)){
            	continue;
            }
            // Unlike parseItemList, the value is parsed with no fallback, so a non-numeric
            // TotalCount throws NumberFormatException out of this method.
            if(attributeName.equals("TotalCount")) {
     			((BctiResult_QueryList)result).nTotalCount = Integer.valueOf(attributeValue);
     		}

         }
         
         List list = new ArrayList();
         
         while (true) {
     		String tagName  = null;
     		
     		try{
     			tagName = seekTagName(parser, "Programs", depth);
     		}catch(XmlPullParserException e){
     			continue;
     		}
     		
     		if (tagName == null) {
     			break;
     		}
     		
     		if(tagName.equals("Program")){
     			// parseProgram returns only after the Program end tag, so the scan resumes at the
     			// next sibling; whenever it returns, it returns the object it created.
     			BCTI_Program program = parseProgram(parser, result);
     			list.add(program);
     		}

     		if (tagName != null && tagName.equals("Programs")) {
     			break;
     		}
     	}
         return list;
	}
	
	/**
	 * Builds a program from the Program start tag's attributes, then reads its VideoClips child,
	 * returning after the Program end tag.
	 */
	public static  BCTI_Program parseProgram(XmlPullParser parser, BctiResult result) throws IOException,  XmlPullParserException{
		
		// Depth of the Program tag, so that only direct children such as VideoClips are
		// dispatched.
		int depth = parser.getDepth();
		
		BCTI_Program program = new BCTI_Program();
		
		int attributeCount = parser.getAttributeCount();
		
		for (int i = 0; i < attributeCount; i++) {
        	String attributeName = parser.getAttributeName(i);
        	String  attributeValue = parser.getAttributeValue(i);
        		
        	if(TextUtils.isEmpty(attributeValue)) {
        		continue;
        	}
        	
            // Only Length, Type and EpisodeNum use the parsed int; for these a non-numeric value
            // becomes 0, for example Length="90" gives 90 and Length="n/a" gives 0.
            int intValue = 0;
            try {
                intValue = Integer.valueOf(attributeValue);
            } catch (NumberFormatException e) {
                // Keep the default value on bogus input
            }
            
            // Code is stored twice, as both the program code and its item code.
            if(attributeName.equals("Code")){
            	program.setCode(attributeValue);
            	program.setItemCode(attributeValue);
            }
            else if(attributeName.equals("Length")){
            	program.setLength(intValue);
            }
            else if(attributeName.equals("Name")){
            	program.setName(attributeValue);
            }
            else if(attributeName.equals("Type")){
            	program.setType(intValue);
            }
            else if(attributeName.equals("EpisodeNum")){
            	program.setEpisodenNume(intValue);
            }
            else if(attributeName.equals("Actor")){
            	program.setActor(attributeValue);
            }
            else if(attributeName.equals("Director")){
            	program.setDirector(attributeValue);
            }
            else if(attributeName.equals("Region")){
            	program.setRegion(attributeValue);
            }
            else if(attributeName.equals("Language")){
            	program.setLanguage(attributeValue);
            }
            else if(attributeName.equals("ProgramType")){
            	program.setProgramType(attributeValue);
            }
            else if(attributeName.equals("Keywords")){
            	program.setKeywords(attributeValue);
            }
            else if(attributeName.equals("RatingLevel")){
            	program.setRatingLevel(attributeValue);
            }
            
            else if(attributeName.equals("Keywords")){
            	program.setKeywords(attributeValue);
            }
            
            else if(attributeName.equals("Desc")){
            	program.setDesc(attributeValue);
            }
            
            else if(attributeName.equals("SmallImage1")){
            	program.setSmallImage1(attributeValue);
            }
            
            else if(attributeName.equals("SmallImage2")){
            	program.setSmallImage2(attributeValue);
            }
            
            else if(attributeName.equals("BigImage1")){
            	program.setBigImage1(attributeValue);
            }
            
            else if(attributeName.equals("BigImage2")){
            	program.setBigImage2(attributeValue);
            }
            
   		}
		
       while (true) {
    	  	// No catch here, so a parse error during the scan leaves the method.
    	  	String tagName = seekTagName(parser, "Program", depth);
    		if (tagName == null) {
    			break;
    		}
		
    		// parseVideoClipList consumes up to the VideoClips end tag; a second VideoClips child
    		// would call setVideoClipList again with its own list.
    		if(tagName.equals("VideoClips")){
    			List videoClipList = parseVideoClipList(parser, result);
    			program.setVideoClipList(videoClipList);
    		}

    		if(tagName.equals("Program")){
    			break;
    		}
       }
		
		
		// Returned even when the stream ends before the Program end tag, holding whatever
		// attributes and clips were read.
		return program;
	}
	
	/**
	 * Returns a BCTI_VChannel for each direct VChannel child of the current element, up to the
	 * VChannels end tag.
	 */
	public static List parseVChannelList(XmlPullParser parser)throws IOException, XmlPullParserException{
		
		int depth = parser.getDepth();
		
		List vchannelList = new ArrayList();
		
		while (true) {
			String tagName = null;
			try {
				tagName = seekTagName(parser, "VChannels", depth);
			}catch(XmlPullParserException e ){
				continue;
			}
			
			if(tagName == null){
				break;
			}
			
			if(tagName.equals("VChannel")){
				// parseVChannel consumes through the VChannel end tag, leaving the scan at the
				// next sibling.
				BCTI_VChannel vchannel = parseVChannel(parser);
				if(vchannel != null){
					vchannelList.add(vchannel);
				}
			}
			
			if (tagName != null && tagName.equals("VChannels")) {
				break;
			}
		}
		
		return vchannelList;
	}
	
	/**
	 * Reads the VChannel start tag's attributes, then its Program child, and returns after the
	 * VChannel end tag.
	 */
	public static BCTI_VChannel parseVChannel(XmlPullParser parser)throws IOException, XmlPullParserException{
		
		int depth = parser.getDepth();
		
		BCTI_VChannel vChannel = new BCTI_VChannel();
		
		int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
        	String attributeName = parser.getAttributeName(i);
        	String attributeValue = parser.getAttributeValue(i); 
        	// Empty or absent values are skipped, so the setters only see non-empty text.
        	if(TextUtils.isEmpty(attributeValue)){
        		continue;
        	}
        	
        	if(attributeName.equals("ID")){
        		vChannel.setChannelID(attributeValue);
        	}
        	else if(attributeName.equals("Name")){
        		vChannel.setName(attributeValue);
        	}
        	else if(attributeName.equals("SmallIcon")){
        		vChannel.setSmallIcon(attributeValue);
        	}
        	else if(attributeName.equals("BigIcon")){
        		vChannel.setBigIcon(attributeValue);
        	}
        	else if(attributeName.equals("SMSCode")){
        		vChannel.setSMSCode(attributeValue);
        	}
        	
        }
                
		// Scans only direct children of the VChannel; only Program is acted on, and any other
		// child is passed over.
		while (true) {
			String tagName = null;
			
			try{
			  tagName = seekTagName(parser, "VChannel", depth);
			}catch(XmlPullParserException e){
				continue;
			}
			    
			if(tagName == null){
				break;
			}
			
			if(tagName.equals("Program")){
				// The new program is handed to setProgram first and then filled in place;
				// parseVProgramFields returns after the Program end tag, so this loop continues
				// toward the VChannel end tag.
				BCTI_VProgram program = new BCTI_VProgram();
				vChannel.setProgram(program);
				parseVProgramFields(parser, program);
			}
			
			if(tagName != null && tagName.equals("VChannel")){
				break;
			}
		}
		
		
		// When the VChannel has no Program child, setProgram is never called.
		return vChannel;
	}

	/**
	 * Collects a BCTI_VideoClip for each direct VideoClip child up to the VideoClips end tag;
	 * parse errors from the scan are swallowed and the scan repeats.
	 */
	public static List parseVideoClipList(XmlPullParser parser,BctiResult result) throws IOException {
		
		int depth = parser.getDepth();

		List videoClipList = new ArrayList();
		
		  while (true) {
	        	String tagName = null;
	        	
	        	try{
	        		tagName = seekTagName(parser, "VideoClips", depth);
	        	}catch(XmlPullParserException e ){
	        		continue;
	        	}
	        	
	        	if(tagName == null){
	        		break;
	        	}
	        	if(tagName.equals("VideoClip")){
	        		
	        		// parseVideoClip reads attributes only, so the clip's own content is passed
	        		// over by later scans.
	        		BCTI_VideoClip videoClip = parseVideoClip(parser, result);
	        		if(videoClip != null ){
	                	videoClipList.add(videoClip);
	                }
	       }
	        	if(tagName != null && tagName.equals("VideoClips")){
	        		break;
	        	}
		}
		  
		  return videoClipList;
	}
	
	/**
	 * Builds a trailer from the text-only children of the current Trailer element and returns
	 * after its end tag; it reads no attributes.
	 */
	public static BCTI_Trailer parseTrailer(XmlPullParser parser)throws IOException, XmlPullParserException{
		
		int depth = parser.getDepth();
		
		BCTI_Trailer trailer  = new BCTI_Trailer();
		
		while (true) {
			String tagName = null;
			try{
				tagName = seekTagName(parser, "Trailer", depth);
			}catch (XmlPullParserException e) {
				continue;
			}
			
			if (tagName == null) {
				break;
			}
			if (tagName.equals("Name")) {
				// Each nextText call ends on the child's end tag, ready for the next scan.
				trailer.setName(parser.nextText());
			} else if (tagName.equals("Code")) {
				trailer.setCode(parser.nextText());
			} else if (tagName.equals("SmallImage")) {
				trailer.setSmallImage(parser.nextText());
			} else if (tagName.equals("BigImage")) {
				trailer.setBigImage(parser.nextText());
			} else if (tagName.equals("PlayURL")) {
				trailer.setPlayUrl(parser.nextText());
			}
			if (tagName != null && tagName.equals("Trailer")) {
				break;
			}
		}
		  
		
		  
		  // If no Trailer end tag is met, the scan runs to the end of the document and the trailer
		  // holds what was read.
		  return trailer;
	}
	
	public static   BCTI_VideoClip parseVideoClip(XmlPullParser parser,BctiResult result) {
		
		BCTI_VideoClip videoClip = new BCTI_VideoClip();  		
		int attributeCount = parser.getAttributeCount();
		
		   for (int i = 0; i < attributeCount; i++) {
           	String attributeName = parser.getAttributeName(i);
           	String  attributeValue = parser.getAttributeValue(i);
           		
           	if(TextUtils.isEmpty(attributeValue)) {
           		continue;
           	}
           	
               // Type, EpisodeIndex, OrderCode and Price take the parsed int, 0 when the text is
               // not a number; VideoCode keeps the raw string.
               int intValue = 0;
               try {
                   intValue = Integer.valueOf(attributeValue);
               } catch (NumberFormatException e) {
                   // Keep the default value on bogus input
               }
               
               if(attributeName.equals("VideoCode")){
            	   videoClip.setVideoCode(attributeValue);
               }
               
               else if(attributeName.equals("Type")){
           		videoClip.setType(intValue);
               }
               
               else if(attributeName.equals("EpisodeIndex")){
            	   videoClip.setEpisodeIndex(intValue);
               }
               
               else if(attributeName.equals("Type")){
        		   videoClip.setType(intValue);
               }
               
               else if(attributeName.equals("OrderCode")){
               	   videoClip.setOrderCode(intValue);
               }
               
               else if(attributeName.equals("Price")){
            	   videoClip.setPrice(intValue);
               }
   	   }
		
		
		
		
		return videoClip;
	}
	/**
	 * Returns a BCTI_VSchedule for every direct Schedule child until the VSchedules end tag; each
	 * one is read from attributes only.
	 */
	public static List parseVScheduleList(XmlPullParser parser)throws IOException {
		 int depth = parser.getDepth();
		 
		 List vscheduleList = new ArrayList();
		 
		 while(true){
			String tagName = null;
			try{
				tagName = seekTagName(parser, "VSchedules", depth);
			}catch(XmlPullParserException e){
				continue;
			}
			
			if (tagName == null) {
				break;
			}
			
			if (tagName.equals("Schedule")) {
				BCTI_VSchedule vSchedule = parseVSchedule(parser);
				if (vSchedule != null) {
					vscheduleList.add(vSchedule);
				}
			}

			if (tagName != null && tagName.equals("VSchedules")) {
				break;
			}

		}
		 
		 return vscheduleList;
	}
	// call this method when current event is Tag
	
	
	public static   List parseChannelList(XmlPullParser parser,  BctiResult result) throws IOException {

		int depth = parser.getDepth();

		// TotalCount is read first, while the parser is still on the container's start tag, since
		// attributes belong to the current start tag.
		int attributeCount = parser.getAttributeCount();
		for (int i = 0; i < attributeCount; i++) {
			String attributeName = parser.getAttributeName(i);
			String attributeValue = parser.getAttributeValue(i);
			if (TextUtils.isEmpty(attributeValue)) {
				continue;
			}

			// result must be a BctiResult_QueryChannelList, and a non-numeric TotalCount throws
			// NumberFormatException to the caller because there is no fallback here.
			if (attributeName.equals("TotalCount")) {
				((BctiResult_QueryChannelList) result).nTotalCount = Integer
						.valueOf(attributeValue);
			}

		}
		
		List channelList = new ArrayList();
		while (true) {
			String tagName = null;
			try{
				tagName = seekTagName(parser, "Channels", depth);
			}catch(XmlPullParserException e){
				continue;
			}

			if (tagName == null) {
				break;
			}

			// parseChannel reads attributes only, so nested tags of a Channel are passed over by
			// depth on the next scan.
			if (tagName.equals("Channel")) {
				BCTI_Channel channel = parseChannel(parser, result);
				if (channel != null) {
					channelList.add(channel);
				}
			}

			if (tagName != null && tagName.equals("Channels")) {
				break;
			}

		}

	    // Channels keep the order in which they appear in the document.
	    return 	channelList;

	}

	// call this method when current event is Tag
	public static   BCTI_Channel parseChannel(XmlPullParser parser,
			BctiResult result) {

		BCTI_Channel channel = new BCTI_Channel();
		int attributeCount = parser.getAttributeCount();
		for (int i = 0; i < attributeCount; i++) {
			String attributeName = parser.getAttributeName(i);
			String attributeValue = parser.getAttributeValue(i);
			if (TextUtils.isEmpty(attributeValue)) {
				continue;
			}

			// Only Type and TimeShiftDuration use the parsed int, which is 0 for non-numeric text;
			// Code, Url1 and the other fields keep the raw string.
			int intValue = 0;
			try {
				intValue = Integer.valueOf(attributeValue);
			} catch (NumberFormatException e) {
				// Keep the default value on bogus input
			}
			if (attributeName.equals("Code")) {
				channel.setCode(attributeValue);
			} else if (attributeName.equals("Name")) {
				channel.setName(attributeValue);
			} else if (attributeName.equals("Desc")) {
				channel.setDesc(attributeValue);
			} else if (attributeName.equals("Type")) {
				channel.setType(intValue);
			} else if (attributeName.equals("TimeShiftDuration")) {
				channel.setTimeshiftduration(intValue);
			} else if (attributeName.equals("Icon1")) {
				channel.setIcon1(attributeValue);
			} else if (attributeName.equals("Icon2")) {
				channel.setIcon2(attributeValue);
			} else if (attributeName.equals("BkImage1")) {
				channel.setBKImage1(attributeValue);
			} else if (attributeName.equals("BkImage2")) {
				channel.setBKImage2(attributeValue);
			} else if (attributeName.equals("Url1")) {
				channel.setUrl1(attributeValue);
			} else if (attributeName.equals("Url2")) {
				channel.setUrl2(attributeValue);
			} else if (attributeName.equals("ChannelID")) {
				channel.setChannelID(attributeValue);
			}
		}
		return channel;
	}
	
	// call this method when current event is Tag
	public static  BCTI_VSchedule parseVSchedule(XmlPullParser parser) {
		int attributeCount = parser.getAttributeCount();

		BCTI_VSchedule vSchedule = new BCTI_VSchedule();
		for (int i = 0; i < attributeCount; i++) {
			String attributeName = parser.getAttributeName(i);
			String attribueValue = parser.getAttributeValue(i);;
			if (TextUtils.isEmpty(attribueValue)) {
				continue;
			}

			// VChannelID feeds setChannelID and the attribute named VChannelNam feeds setName;
			// attributes with other names are ignored.
			if (attributeName.equals("VChannelID")) {
				vSchedule.setChannelID(attribueValue);
			} else if (attributeName.equals("VChannelNam")) {
				vSchedule.setName(attribueValue);
			} else if (attributeName.equals("StartTime")) {
				vSchedule.setStartTime(attribueValue);
			} else if (attributeName.equals("EndTime")) {
				vSchedule.setEndTime(attribueValue);
			} else if (attributeName.equals("SMSCode")) {
				vSchedule.setSMSCode(attribueValue);
			} else if (attributeName.equals("Language")) {
				vSchedule.setLanguage(attribueValue);
			}
		}
		return vSchedule;
	}
	
	/**
	 * Reads TotalCount into result as a BctiResult_QueryScheduleList, then collects a
	 * BCTI_Schedule for each direct Schedule child until the Schedules end tag.
	 */
	public static List parseScheduleList(XmlPullParser parser, BctiResult result) throws IOException{
		
		int depth = parser.getDepth();
		
		int attributeCount = parser.getAttributeCount();
		for (int i = 0; i < attributeCount; i++) {
			String attributeName = parser.getAttributeName(i);
			String attributeValue = parser.getAttributeValue(i);
			if (TextUtils.isEmpty(attributeValue)) {
				continue;
			}
			if (attributeName.equals("TotalCount")) {
				((BctiResult_QueryScheduleList) result).nTotalCount = Integer
						.valueOf(attributeValue);
			}

		}

		List scheduleList = new ArrayList();
		while (true) {
			String tagName = null;
			try {
				tagName = seekTagName(parser, "Schedules", depth);
			} catch (XmlPullParserException e) {
				continue;
			}

			if (tagName == null) {
				break;
			}
			if (tagName.equals("Schedule")) {
				// parseSchedule does not move the parser, so the next scan starts from the
				// Schedule start tag and passes over its content.
				BCTI_Schedule schedule = parseSchedule(parser, result);
				if (schedule != null) {
					scheduleList.add(schedule);
				}
			}
			if (tagName != null && tagName.equals("Schedules")) {
				break;
			}
		}
		
		return scheduleList;
	}

	// call this method when current event is Tag
	public static   BCTI_Schedule parseSchedule(XmlPullParser parser,
			BctiResult result) {
		
		BCTI_Schedule schedule = new BCTI_Schedule();
		int attributeCount = parser.getAttributeCount();
		for (int i = 0; i < attributeCount; i++) {
			String attributeName = parser.getAttributeName(i);
			String attributeValue = parser.getAttributeValue(i);
			if (TextUtils.isEmpty(attributeValue)) {
				continue;
			}

			// Status is the only field that takes the parsed int, 0 when not numeric; for example
			// Status="2" gives 2.
			int intValue = 0;
			try {
				intValue = Integer.valueOf(attributeValue);
			} catch (NumberFormatException e) {
				// Keep the default value on bogus input
			}

			if (attributeName.equals("Status")) {
				schedule.setStatus(intValue);
			} else if (attributeName.equals("ChannelCode")) {
				schedule.setChannelcode(attributeValue);
			} else if (attributeName.equals("Name")) {
				schedule.setName(attributeValue);
			} else if (attributeName.equals("Desc")) {
				schedule.setDesc(attributeValue);
			} else if (attributeName.equals("StartTime")) {
				schedule.setStarttime(attributeValue);
			} else if (attributeName.equals("EndTime")) {
				schedule.setEndtime(attributeValue);
			}
		}
		
		return schedule;
	}
	
	/**
	 * Reads StartDate and EndDate from the current tag's attributes without moving the parser;
	 * empty values are skipped.
	 */
	public static BCTI_ScheduleInfo parseScheduleInfo(XmlPullParser parser, BctiResult result) {
		
		int attributeCount = parser.getAttributeCount();
		
		BCTI_ScheduleInfo schedule = new BCTI_ScheduleInfo();
		for (int i = 0; i < attributeCount; i++) {
			String attributeName = parser.getAttributeName(i);
			String attributeValue = parser.getAttributeValue(i);
			if (TextUtils.isEmpty(attributeValue)) {
				continue;
			}

			if (attributeName.equals("StartDate")) {
				schedule.setStartDate(attributeValue);
			} else if (attributeName.equals("EndDate")) {
				schedule.setEndDate(attributeValue);
			}
		}
		return schedule;

	}
	
	
	/**
	 * Collects a BCTI_Category for each direct Category child until the Categorys end tag; unlike
	 * most list methods here, a parse error during the scan is thrown to the caller.
	 */
	public static List parseCategoryList(XmlPullParser parser, BctiResult result)
			throws IOException, XmlPullParserException {

		List categoryList = new ArrayList();
		int depth = parser.getDepth();
		while (true) {
			String tagName = seekTagName(parser, "Categorys", depth);
			if (tagName == null) {
				break;
			}

			if (tagName.equals("Category")) {
				// parseCategory advances one event, which is the category's own content or end tag
				// rather than a sibling start tag, so no Category is missed.
				BCTI_Category category = parseCategory(parser, result);
				if (category != null) {
					categoryList.add(category);
				}
			}

			if (tagName.equals("Categorys")) {
				break;
			}
		}

		return categoryList;
	}

	// call this method when current event is Tag
	public static  BCTI_Category parseCategory(XmlPullParser parser,  BctiResult result) throws IOException, XmlPullParserException {
	
		
		BCTI_Category category = new BCTI_Category();
		int attributeCount = parser.getAttributeCount();
		for (int i = 0; i < attributeCount; i++) {
			String attributeName = parser.getAttributeName(i);
			String attributeValue = parser.getAttributeValue(i);
			// There is no emptiness check here, so an empty attribute value is still passed to its
			// setter.
			if (attributeName.equals("Code")) {
				category.setCode(attributeValue);
			} else if (attributeName.equals("Name")) {
				category.setName(attributeValue);
			} else if (attributeName.equals("ParentCode")) {
				category.setParentCode(attributeValue);
			} else if (attributeName.equals("Icon1")) {
				category.setIcon1(attributeValue);
			} else if (attributeName.equals("Icon2")) {
				category.setIcon2(attributeValue);
			} else if (attributeName.equals("TemplateCode")) {
				category.setTemplateCode(attributeValue);
			}
		}
		// step past the category start tag
		parser.next();

		return category;
	}

	/**
	 * Fills a BCTI_VChannelDetail from the children of the current VChannel element, PlayURL and
	 * StartTime as text and Program through parseVProgramFields, and returns after the VChannel
	 * end tag.
	 */
	public static BCTI_VChannelDetail parseVChannelDetail(XmlPullParser parser, BctiResult result) throws IOException,XmlPullParserException{
		int depth = parser.getDepth();
		
		BCTI_VChannelDetail detail = new BCTI_VChannelDetail();
		
		while (true) {
			String tagName = null;
			try {
				tagName = seekTagName(parser, "VChannel", depth);
			} catch (XmlPullParserException e) {
				continue;
			}

			if (tagName == null) {
				break;
			}

			if (tagName.equals("PlayURL")) {
				// nextText needs text-only content and leaves the parser on the child's end tag;
				// its exception is not caught by the try around the scan.
				detail.setPlayUrl(parser.nextText());
			}else if(tagName.equals("StartTime")){
				detail.setStartTime(parser.nextText());
			}else if(tagName.equals("Program")){
				BCTI_VProgram program = new BCTI_VProgram();
				detail.setProgram(program);
				parseVProgramFields(parser, program);
			}
			
			if (tagName != null && tagName.equals("VChannel")) {
				break;
			}
		}
		
		return detail;
	}
}
