/*
 * Model for a subscriber session exchange. The constructor captures account, password digest,
 * terminal token and IP address. buildRequest ignores its params argument and builds the body from
 * those fields. parseElement passes the subscriberSession element under Response to
 * CoreAAAXmlParseHelper along with the caller's Bundle.
 */
package com.lanvezo.bctiv2.model;

import android.os.Bundle;

import com.lanvezo.bctiv2.BctiParameters;
import com.lanvezo.bctiv2.util.CoreAAAXmlParseHelper;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SubscriberSessionModel extends BaseBctiModel {

	private String userAccount;
	private String passwordMd5;

	private String terminalToken;

	private String ipAddress;

	public SubscriberSessionModel(String userAccount, String passwordMd5,
			String terminalToken, String ipAddress) {
		this.userAccount = userAccount;
		this.passwordMd5 = passwordMd5;
		this.terminalToken = terminalToken;
		this.ipAddress = ipAddress;
	}

	@Override
	public Bundle buildRequest(BctiParameters params, Bundle target) {
		// Credentials nest under subscriber, while the token and address sit beside it at the
		// Request level.
		BctiParameters subscriber = new BctiParameters();
		// putString checks only the key, so a null account or digest is still stored as an entry.
		subscriber.putString("userAccount", userAccount);
		subscriber.putString("passwordMd5", passwordMd5);

		BctiParameters parameters = new BctiParameters();
		parameters.put("subscriber", subscriber);
		parameters.putString("terminalToken", terminalToken);
		parameters.putString("ipAddress", ipAddress);
		return super.buildRequest(parameters, target);
	}

	@Override
	public boolean parseElement(XmlPullParser parser, String path,
			String element, Bundle bundle) throws IOException,
			XmlPullParserException {
		boolean handled = false;
		if ("Response".equals(path) && "subscriberSession".equals(element)) {
			CoreAAAXmlParseHelper.readSubscriberSession(parser, bundle);
			handled = true;
		} else {
			handled = super.parseElement(parser, path, element, bundle);
		}
		return handled;
	}

}
