/*
 * Turns the Orders, Products and subscriberSession elements of an XML pull stream into Bundles.
 * Each public method first checks that the parser is on its start tag. It then reads children
 * through readInto and the recursive readElement, and returns with the parser on that element's
 * end tag. Text-only children become strings and the rest become nested Bundles.
 */
package com.lanvezo.bctiv2.util;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 核心AAA应答中订单、产品和用户会话节点的解析。
 * 每个方法从节点的开始标签读到它的结束标签。
 */
public class CoreAAAXmlParseHelper {

	/**
	 * 解析&lt;Orders&gt;：每个子元素为一条订单，以Bundle存入列表。
	 */
	public static List readOrders(XmlPullParser parser, Bundle bundle)
			throws IOException, XmlPullParserException {
		List orders = new ArrayList();
		parser.require(XmlPullParser.START_TAG, null, "Orders");
		// Each child is read up to its own end tag, so the first END_TAG met here closes Orders;
		// text between children is skipped.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				orders.add(readRecord(parser));
			}
		}
		return orders;
	}

	/**
	 * 解析&lt;Products&gt;：每个子元素为一个产品，以Bundle存入，键为产品的code。
	 */
	public static Map readProducts(XmlPullParser parser, Bundle bundle)
			throws IOException, XmlPullParserException {
		Map products = new LinkedHashMap();
		parser.require(XmlPullParser.START_TAG, null, "Products");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				Bundle product = readRecord(parser);
				// A repeated code replaces the earlier Bundle but keeps its first position; a
				// record without code is stored under the null key.
				products.put(product.getString("code"), product);
			}
		}
		return products;
	}

	/**
	 * 解析&lt;subscriberSession&gt;：属性和子元素(如userToken)直接存入bundle。
	 */
	public static void readSubscriberSession(XmlPullParser parser, Bundle bundle)
			throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "subscriberSession");
		readInto(parser, bundle);
	}

	private static Bundle readRecord(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		Bundle record = new Bundle();
		readInto(parser, record);
		return record;
	}

	/**
	 * 当前元素的属性和子元素存入bundle，读到当前元素的结束标签。
	 */
	private static void readInto(XmlPullParser parser, Bundle bundle)
			throws IOException, XmlPullParserException {
		// Attributes belong to the current start tag, so they must be read before next() moves on.
		XmlParseHelper.readAttributes(parser, bundle);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				readElement(parser, bundle);
			}
		}
	}

	/**
	 * 只含文本的元素以其名称存为字符串，带属性或子元素的元素存为嵌套的Bundle。
	 */
	private static void readElement(XmlPullParser parser, Bundle parent)
			throws IOException, XmlPullParserException {
		String name = parser.getName();
		Bundle element = new Bundle();
		XmlParseHelper.readAttributes(parser, element);
		StringBuilder text = new StringBuilder();
		int event;
		// Nested elements are consumed by the recursive call, so this loop stops only at this
		// element's own end tag.
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.START_TAG) {
				readElement(parser, element);
			}
		}
		// Empty means no attributes and no children: <userToken>abc</userToken> gives the string
		// "abc", while <p id="1">x</p> gives a Bundle {id="1"} and drops the text. A later sibling
		// with the same name overwrites an earlier one.
		if (element.isEmpty()) {
			parent.putString(name, text.toString().trim());
		} else {
			parent.putBundle(name, element);
		}
	}

}
