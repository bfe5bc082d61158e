/*
 * Response model that turns the Orders element under Response into a List via
 * CoreAAAXmlParseHelper and exposes it through getData. Other elements fall through to the base
 * hook.
 */
package com.lanvezo.bctiv2.model;

import android.os.Bundle;

import com.lanvezo.bctiv2.util.CoreAAAXmlParseHelper;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OrdersModel extends BaseBctiModel {

	/**
	 * Numeric order state and kind values exposed for callers to compare against.
	 */
	public static final int ORDER_STATE_1 = 1;
	public static final int ORDER_STATE_2 = 2;
	public static final int ORDER_STATE_3 = 3;
	public static final int ORDER_KIND_1 = 1;
	public static final int ORDER_KIND_2 = 2;

	/**
	 * Null until an Orders element is parsed; a later Orders element replaces the list, and reset
	 * does not clear it.
	 */
	private List orders;

	public OrdersModel() {
	}

	@Override
	public Object getData() {
		return orders;
	}

	@Override
	public boolean parseElement(XmlPullParser parser, String path,
			String element, Bundle bundle) throws IOException,
			XmlPullParserException {
		boolean handled = false;
		if ("Response".equals(path) && "Orders".equals(element)) {
			orders = CoreAAAXmlParseHelper.readOrders(parser, bundle);
			handled = true;
		} else {
			handled = super.parseElement(parser, path, element, bundle);
		}
		return handled;
	}

}
