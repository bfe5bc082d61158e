/*
 * Builds the BindAccount call over the TYPE_HTTP_ALT transport. The constructor stores each
 * argument in params under its parameter name.
 */
package com.eltelin.request;

public class BindAccountRequest extends BaseRequest {
	public static final String requestName = "ReqBindAccount";
	private static final String queryTemplate="?UserID=%s&UserToken=%s&BillAccountType=%d&BillAccount=%s&SubscriberToken=%s&VerifyCode=%s&Mdn=%s";
	public BindAccountRequest(String userID, String userToken, int billAccountType, 
			String billAccount, String subscriberToken, String verifyCode,
			String Mdn) 
	{
		super(TYPE_HTTP_ALT);
		this.serviceName="BindAccount";
		params.putString("UserID", userID);
		params.putString("UserToken", userToken);
		// Every params entry is a string, so the int account type is stored as decimal text; for
		// example, 2 becomes "2".
		params.putString("BillAccountType", String.valueOf(billAccountType));
		params.putString("BillAccount", billAccount);
		params.putString("SubscriberToken", subscriberToken);
		params.putString("VerifyCode", verifyCode);
		params.putString("Mdn", Mdn);
	}

}
