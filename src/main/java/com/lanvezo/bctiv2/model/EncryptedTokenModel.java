/*
 * Model that builds the standard request and consumes no response elements. Its static helper
 * DES-encrypts a token built from a random number, the terminal rule and the current time.
 */
package com.lanvezo.bctiv2.model;

import android.os.Bundle;

import com.lanvezo.bctiv2.BctiParameters;
import com.lanvezo.bctiv2.util.EncryptHelper;

import java.security.SecureRandom;

import org.xmlpull.v1.XmlPullParser;

public class EncryptedTokenModel extends BaseBctiModel {

	public EncryptedTokenModel() {
	}

	@Override
	public Bundle buildRequest(BctiParameters params, Bundle target) {
		return super.buildRequest(params, target);
	}

	@Override
	public boolean parseElement(XmlPullParser parser, String path,
			String element, Bundle bundle) {
		// Returns false without delegating to the base hook.
		return false;
	}

	public static String buildEncryptedToken(String terminalRule) {
		// A new SecureRandom is created on each call, and the value falls in 0..999999.
		int randomValue = new SecureRandom().nextInt(1000000);
		// Seconds since the epoch, not milliseconds.
		long timestamp = System.currentTimeMillis() / 1000;

		// Fields are joined with "&" in order: random, rule, seconds, then a fixed suffix.
		StringBuffer sb = new StringBuffer();
		sb.append(randomValue).append("&").append(terminalRule).append("&")
				.append(timestamp).append("&").append("ExampleCo");
		return EncryptHelper.encryptDES(sb.toString(), "DES_KEY2_PLACEHOLDER");
	}

}
