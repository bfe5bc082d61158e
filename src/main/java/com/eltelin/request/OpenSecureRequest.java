/*
 * Prepares the Open call in the variant that encrypts its sign with tripleDesEncryptWithSha. The
 * constructor fills the same six params as OpenRequest. buildSign produces the encrypted token
 * from a random number, the clock and user details under the given key, and the other two builders
 * return constant strings. parseResponse walks the Response element and passes recognised children
 * to readParam.
 */
package com.eltelin.request;

import com.eltelin.result.BctiResult;

import java.io.IOException;
import java.util.Date;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OpenSecureRequest extends BaseRequest{
	public static final String requestName = "ReqOpen";
	private static final String queryTemplate="?OpenMode=%d&OpenParam=%s&TVID=%s&TVProfile=%s&Authenticator=%s&TerminalKind=%d";
    public OpenSecureRequest(int OpenMode, String OpenParam, String TVID,
			String TVProfile, String Authenticator,int TerminalKind) {
		super(TYPE_HTTP_ALT);
		this.serviceName="Open";
		
	    params.putString("OpenMode", String.valueOf(OpenMode));
		params.putString("OpenParam", OpenParam);
	    params.putString("TVID", TVID);
	    params.putString("TVProfile", TVProfile);
	    params.putString("Authenticator", Authenticator);
	    params.putString("TerminalKind", String.valueOf(TerminalKind));
	}
    /**
     * Adds leading zeros one at a time up to len; for text "3" and len 12, the loop runs 11 times
     * and gives "000000000003".
     */
    private static String padLeft(String text,int len){
    	int textLen=text.length();
		if(textLen<len){
			for(int i=0;i<len-textLen;i++){
				text='0'+text;
			}
		}
		return text;
    }
	/**
	 * The key comes from the caller and is not part of the '$'-joined plaintext. The random number
	 * runs from 0 to 99999999.
	 */
	public static String buildSign(String key, String UserToken, String UserID, String TVID) {
		
		Random rand=new Random();
		int randNum=rand.nextInt(100000000);
		Date dt=new Date();
		long time=dt.getTime();
		String source="";
		source += "" + randNum;
		source += "$" + UserToken;
		source += "$" + UserID;
		source += "$" + TVID;
		source += "$" + "NULL";
		source += "$" + time;
		source += "$BesTV";			

		// This call is the only difference from OpenRequest.buildSign.
		return tripleDesEncryptWithSha(key, source);
	}
	public static String buildPaddedSign() {
		String first=padLeft("1",10);
		String second=padLeft("2",10);
		String third=padLeft("3",12);
		// Two 10-character parts and one 12-character part make a 32-character string.
		return first + second + third;
	}
	// Concatenates four null values, giving "nullnullnullnull"
	public static String buildNullSign() {
		String part=null;
		return "" + part + part + part + part;
	}
	@Override
	protected boolean parseResponse(XmlPullParser parser, BctiResult result)
	throws IOException, XmlPullParserException {
		boolean res=true;		
		String nodeName;
		// A null from nextElement gives false and the Response name gives true; elements outside
		// the listed names are passed over.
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
			}else if(nodeName.equals("ServerAuthenticator")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("UserGroup")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("UserLevel")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("NickName")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("AccountDesc")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("AAASrvAddress")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("AAASrvAddress2")){
				readParam(parser, result, nodeName);
			}			
			if(nodeName.equals("Response")){
				break;
			}
		}		
		return res;
	}
}
