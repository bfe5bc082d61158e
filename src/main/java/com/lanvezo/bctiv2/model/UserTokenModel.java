/*
 * Puts the caller's parameters under subscriber and adds the stored userToken beside it, before
 * the base class wraps both in Root and Request.
 */
package com.lanvezo.bctiv2.model;

import android.os.Bundle;

import com.lanvezo.bctiv2.BctiParameters;

public class UserTokenModel extends BaseBctiModel {

	private String userToken;

	public UserTokenModel(String userToken) {
		this.userToken = userToken;
	}

	@Override
	public Bundle buildRequest(BctiParameters params, Bundle target) {
		BctiParameters parameters = new BctiParameters();
		parameters.put("subscriber", params);
		parameters.putString("userToken", userToken);
		return super.buildRequest(parameters, target);
	}
}
