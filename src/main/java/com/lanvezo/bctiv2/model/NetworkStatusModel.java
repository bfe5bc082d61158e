/*
 * Response model that reads only the Result element directly under Root. It copies Result's
 * attributes into the caller's Bundle and discards its content, and passes every other element to
 * the base hook.
 */
package com.lanvezo.bctiv2.model;

import android.os.Bundle;

import com.lanvezo.bctiv2.util.XmlParseHelper;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 网络状态检测模块。
 */
public class NetworkStatusModel extends BaseBctiModel {

	private static final String TAG = "BINetworkStatusModel";

	public NetworkStatusModel() {
	}

	@Override
	public boolean isAvailable() {
		// Delegates to the base, which always returns true.
		return super.isAvailable();
	}

	@Override
	public boolean parseElement(XmlPullParser parser, String path,
			String element, Bundle bundle) throws IOException,
			XmlPullParserException {
		boolean handled = false;
		if ("Root".equals(path) && "Result".equals(element)) {
			// require throws XmlPullParserException unless the parser is on a Result start tag.
			parser.require(XmlPullParser.START_TAG, null, "Result");
			XmlParseHelper.readAttributes(parser, bundle);
			// Stops at the first END_TAG reached, which is Result's own end tag only when Result
			// has no child elements.
			while (parser.next() != XmlPullParser.END_TAG) {
				// ignore the rest
			}
			handled = true;
		} else {
			handled = super.parseElement(parser, path, element, bundle);
		}
		return handled;
	}
}
