/*
 * Holds pull-parser helpers for copying the attributes of a start tag and for skipping a whole
 * subtree.
 */
package com.lanvezo.bctiv2.util;

import android.os.Bundle;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML解析辅助方法。
 */
public class XmlParseHelper {

	/**
	 * 把当前开始标签的全部属性按字符串存入bundle。
	 */
	public static void readAttributes(XmlPullParser parser, Bundle bundle) {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			bundle.putString(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
	}

	/**
	 * 跳过当前元素及其全部子节点，结束时停在该元素的结束标签上。
	 */
	public static void skip(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, null);
		// Depth counts the open elements, starting with the current one, so it reaches zero on
		// that element's matching end tag.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			// A document ending inside the subtree throws here instead of looping forever.
			case XmlPullParser.END_DOCUMENT:
				throw new XmlPullParserException("unexpected end of document");
			}
		}
	}

}
