/*
 * Sends a ConsumeTicket call and reads the reply into a BctiResult_ConsumeTicket. The constructor
 * fills params and installs that result object. parseRoot then walks the Root element: it hands
 * Result to the shared parseResultElement and copies the SubscriberToken text onto the result.
 */
package com.eltelin.request;

import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_ConsumeTicket;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConsumeTicketRequest extends BaseRequest{
	public ConsumeTicketRequest(String userId, String userGroup, String tvProfile, 
			String userToken, int terminalkind, String ticketCode, String mobilenumber,
			String vChnnelId, String StartTime){
		super(TYPE_HTTP_ALT);
		this.serviceName="ConsumeTicket";

		params.putString("UserId", userId);
		params.putString("UserGroup", userGroup);
		params.putString("TVProfile", tvProfile);
		params.putString("UserToken", userToken);
		params.putString("TerminalKind", String.valueOf(terminalkind));
		params.putString("TicketCode", ticketCode);
		params.putString("MobileNumber", mobilenumber);
		params.putString("VChannelID", vChnnelId);
		params.putString("StartTime", StartTime);		
		// parseRoot casts its result argument to BctiResult_ConsumeTicket, so the object installed
		// here must keep that type.
		result=new BctiResult_ConsumeTicket();
	}
	@Override
	protected boolean parseRoot(XmlPullParser parser, BctiResult result1)
	throws IOException, XmlPullParserException {
		boolean res=true;
		// A null from nextElement ends the loop and the method returns false. Meeting the Root
		// name ends it with true. Any other child is passed over without being read.
		int parentDepth = parser.getDepth();
		while(true){
			String nodeName=nextElement(parser, "Root",parentDepth);
			if(nodeName==null){
				res=false;				
				break;
			}
			if(nodeName.equals("Result")){
				parseResultElement(parser, result1);
			}else if(nodeName.equals("SubscriberToken")){
				((BctiResult_ConsumeTicket)result1).subscriberToken=parser.nextText();
			}
			if(nodeName.equals("Root")){
				break;
			}
		}		
		return res;
	}
}
