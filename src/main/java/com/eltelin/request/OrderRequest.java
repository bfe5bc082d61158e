/*
 * Prepares the order call and reads its reply into a BctiResult_Order. Callers make the Signature
 * with buildSignature and then use either constructor; the short one passes actionID as the
 * product ID and empty strings as the service and content IDs. parseResponse walks Response and
 * stores most fields through readParam. It turns BusinesAccountCode into an int in
 * parseBusinessAccountCode.
 */
package com.eltelin.request;

import android.util.Log;

import com.eltelin.result.BctiResult;
import com.eltelin.result.BctiResult_Order;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OrderRequest extends BaseRequest{
	public static final String requestName = "ReqOrder";
	private static final String queryTemplate="?UserID=%s&UserToken=%s&SubscriberToken=%s&ProductID=%s&ServiceID=%s&ContentID=%s&Action=%s&Signature=%s";

	public OrderRequest(String userId, String userToken, String subscriberToken,
			String actionID, String action, String signature) {
		// Delegates with actionID in the ProductID slot and "" for ServiceID and ContentID, so
		// those two entries are still present in params, with empty values.
		this(userId, userToken, subscriberToken, actionID, "", "", action, signature);
		result=new BctiResult_Order();
	}
	public OrderRequest(String userId, String userToken, String subscriberToken,
			String productId,String serviceId, String contentId, String action, String signature) {
		super(TYPE_HTTP_ALT);
		this.serviceName="order";		
		params.putString("UserID", userId);
		params.putString("UserToken", userToken);
		params.putString("SubscriberToken", subscriberToken);
		params.putString("ProductID", productId);
		params.putString("ServiceID", serviceId);
		params.putString("ContentID", contentId);
		params.putString("Action", action);
		params.putString("Signature", signature);
		result=new BctiResult_Order();
	}	
	/**
	 * Joins the subscriber token, product ID, action, random code and user token with '$'. It
	 * DES-encrypts that text with TVID as the key and returns md5Hex of the ciphertext. A null
	 * from desEncrypt is returned as null.
	 */
	public static String buildSignature(String TVID, String UserToken,
			String SubscriberToken, String ProductID, String Action,
			String OrderRandomCode) {
		StringBuilder md5text = new StringBuilder();

		// The "" prefix turns a null SubscriberToken into the text "null" instead of failing.
		md5text.append("" + SubscriberToken);
		md5text.append("$" + ProductID);
		md5text.append("$" + Action);
		md5text.append("$" + OrderRandomCode); 
		md5text.append("$" + UserToken);

		Log.d(requestName, "signature data: " + md5text.toString());
		String md5DesResult= desEncrypt(TVID,md5text.toString());
		if(null==md5DesResult)
			return null;
		else
			return md5Hex(md5DesResult);
	}
	
	/**
	 * Stores the element text as an int only when result.m_Response is set and the name is
	 * BusinesAccountCode. Non-numeric text makes Integer.valueOf throw NumberFormatException. A
	 * result that is not a BctiResult_Order fails the cast.
	 */
	private boolean parseBusinessAccountCode(XmlPullParser parser, BctiResult result, String nodeName)
		throws IOException, XmlPullParserException{
		boolean bRet = false;
		if(result.m_Response!=null){
			String data=parser.nextText();
			if(nodeName != null){
				if(nodeName.equals("BusinesAccountCode")){
					((BctiResult_Order)result).m_BusinessAccountCode=Integer.valueOf(data);
					bRet = true;
				}				
			}
		}
		return bRet;
	}

	@Override
	protected boolean parseResponse(XmlPullParser parser, BctiResult result)
		throws IOException, XmlPullParserException {
		boolean res=true;		
		String nodeName;
		// Same loop shape as the other requests: a null from nextElement returns false, and the
		// Response name returns true. The boolean from parseBusinessAccountCode is not used.
		int parentDepth = parser.getDepth();
		while(true){
			nodeName=nextElement(parser, "Response",parentDepth);
			if(nodeName==null){
				res=false;
				break;
			}else if(nodeName.equals("UserToken")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("UserID")){
				readParam(parser, result, nodeName);
			}
			else if(nodeName.equals("SubscriberToken")){
				readParam(parser, result, nodeName);
			}
			else if(nodeName.equals("ProductID")){
				readParam(parser, result, nodeName);
			}
			else if(nodeName.equals("ServiceID")){
				readParam(parser, result, nodeName);
			}
			else if(nodeName.equals("ContentID")){
				readParam(parser, result, nodeName);
			}
			else if(nodeName.equals("ProductName")){
				readParam(parser, result, nodeName);
			}
			else if(nodeName.equals("PurchaseType")){
				readParam(parser, result, nodeName);
			}
			else if(nodeName.equals("Fee")){
				readParam(parser, result, nodeName);
			}
			else if(nodeName.equals("TransactionID")){
				readParam(parser, result, nodeName);
			}
			else if(nodeName.equals("ExpiredTime")){
				readParam(parser, result, nodeName);
			}
			else if(nodeName.equals("BusinesAccountCode")){
				parseBusinessAccountCode(parser, result, nodeName);
			}
			if(nodeName.equals("Response")){
				break;
			}
		}		
		return res;
	}
}
