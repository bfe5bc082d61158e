/*
 * Response model that consumes the Products element under Response without keeping any data, so
 * parsing continues past it; other elements reach the base hook.
 */
package com.lanvezo.bctiv2.model;

import android.os.Bundle;

import com.lanvezo.bctiv2.util.XmlParseHelper;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SkipProductsModel extends BaseBctiModel {

	public SkipProductsModel() {
	}

	@Override
	public boolean parseElement(XmlPullParser parser, String path,
			String element, Bundle bundle) throws IOException,
			XmlPullParserException {
		boolean handled = false;
		if ("Response".equals(path) && "Products".equals(element)) {
			XmlParseHelper.skip(parser);
			// Reports the element as handled even though nothing is stored.
			handled = true;
		} else {
			handled = super.parseElement(parser, path, element, bundle);
		}
		return handled;
	}

}
