/*
 * Prepares the OrderVerifyCodeConfirm call with the user ID, token, subscriber token and
 * verification code, and installs a plain BctiResult to receive the reply.
 */
package com.eltelin.request;

import com.eltelin.result.BctiResult;

public class OrderConfirmRequest extends BaseRequest{
	public static final String requestName = "ReqOrderConfirm";
	public OrderConfirmRequest(String userID, String userToken, String SubscriberToken,
			String VerifyCode) {		
		super(TYPE_HTTP_ALT);
		this.serviceName="OrderVerifyCodeConfirm";		
		params.putString("UserID", userID);
		params.putString("UserToken", userToken);
		params.putString("SubscriberToken", SubscriberToken);
		params.putString("VerifyCode", VerifyCode);
		result=new BctiResult();
	}

}
