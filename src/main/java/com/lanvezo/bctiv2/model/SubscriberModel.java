/*
 * Nests the caller's parameters under a subscriber entry, so the request becomes Root, Request,
 * subscriber, then those entries.
 */
package com.lanvezo.bctiv2.model;

import android.os.Bundle;

import com.lanvezo.bctiv2.BctiParameters;

public class SubscriberModel extends BaseBctiModel {

	public SubscriberModel() {
	}

	@Override
	public Bundle buildRequest(BctiParameters params, Bundle target) {
		BctiParameters parameters = new BctiParameters();
		parameters.put("subscriber", params);
		return super.buildRequest(parameters, target);
	}
}
