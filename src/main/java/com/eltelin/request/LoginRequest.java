/*
 * Prepares the Login call and reads its reply. A caller first builds the Authenticator string with
 * buildAuthenticator and passes it, with the other login fields, to the constructor, which stores
 * them in params. parseResponse later copies each recognised child of the Response element into
 * the result through readParam. Tokens, user details and the many server addresses in the reply
 * all take that same readParam path.
 */
package com.eltelin.request;

import com.eltelin.result.BctiResult;

import java.io.IOException;
import java.util.Date;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoginRequest extends BaseRequest{
	public static final String requestName = "ReqLogin";
	private static final String queryTemplate="?UserID=%s&ClientVersion=%s&TVProfile=%s&Authenticator=%s&ClientInfo=%s";
	public LoginRequest(String UserID, String ClientVersion,
			String TVProfile, String Authenticator,String ClientInfo) {
		super(TYPE_HTTP_ALT);
		this.serviceName="Login";

		params.putString("UserID", UserID);
		params.putString("ClientVersion", ClientVersion);
		params.putString("TVProfile", TVProfile);
		params.putString("Authenticator", Authenticator);
		params.putString("ClientInfo", ClientInfo);
	}
	/**
	 * Joins these fields with '$': a random number, the token, the user ID, the TV ID, the literal
	 * NULL, the current time in milliseconds and a fixed tag. It then encrypts the result with
	 * tripleDesEncrypt, keyed by UserToken. Because of the random number and the clock, repeated
	 * calls normally give different output.
	 */
	public static String buildAuthenticator(String UserToken, String UserID, String TVID) {
		
		Random rand=new Random();
		// Yields 0 to 99999999, appended as plain decimal with no padding; for example, 42 gives
		// "42", not an eight-digit field.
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

		// UserToken is both the key and the second field of the plaintext.
		return tripleDesEncrypt(UserToken, source);
	}
	@Override
	protected boolean parseResponse(XmlPullParser parser, BctiResult result)
	throws IOException, XmlPullParserException {
		boolean res=true;		
		String nodeName;
		// A null from nextElement ends the loop and returns false, and reaching the Response name
		// returns true. Children not named in the chain below are passed over without being read.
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
			}else if(nodeName.equals("ValidPoints")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("ActExpiredDate")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("AAASrvAddress")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("AAASrvAddress2")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("EpgSrvAddress")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("EpgSrvAddress2")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("PlaySrvAddress")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("PlaySrvAddress2")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("UpgradeSrvAddress")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("UpgradeSrvAddress2")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("IMGSrvAddress")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("ServiceAddress")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("DRMSrvAddress")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("DRMSrvAddress2")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("DTAlogAdress")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("DTAlogAdress2")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("ForcedUpgrade")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("EncryToken")){
				readParam(parser, result, nodeName);
			}else if(nodeName.equals("SystemTime")){
				readParam(parser, result, nodeName);
			}
			if(nodeName.equals("Response")){
				break;
			}
		}		
		return res;
	}
}
