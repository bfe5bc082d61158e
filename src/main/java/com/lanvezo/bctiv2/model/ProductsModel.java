/*
 * Response model that parses the Products element under Response into a Map via
 * CoreAAAXmlParseHelper and returns it from getData.
 */
package com.lanvezo.bctiv2.model;

import android.os.Bundle;

import com.lanvezo.bctiv2.util.CoreAAAXmlParseHelper;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProductsModel extends BaseBctiModel {

	/**
	 * Null until a Products element is seen; reset is not overridden, so it is never cleared.
	 */
	private Map products;

	public ProductsModel() {
	}

	@Override
	public Object getData() {
		return products;
	}

	@Override
	public boolean parseElement(XmlPullParser parser, String path,
			String element, Bundle bundle) throws IOException,
			XmlPullParserException {
		boolean handled = false;
		if ("Response".equals(path) && "Products".equals(element)) {
			products = CoreAAAXmlParseHelper.readProducts(parser, bundle);
			handled = true;
		} else {
			handled = super.parseElement(parser, path, element, bundle);
		}
		return handled;
	}

}
