/*
 * Serialises a BctiParameters tree into an XML string. Keys become elements in iteration order,
 * and nested parameters recurse through writeParameters.
 */
package com.lanvezo.bctiv2.util;

import android.util.Log;

import com.lanvezo.bctiv2.BctiParameters;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * 把BctiParameters生成XML请求内容。
 */
public class XmlContentCreator {

	private static final String TAG = "XmlContentCreator";

	/**
	 * 每个键生成一个元素，按放入的顺序；值为BctiParameters时生成子元素，
	 * 为null时生成空元素，其它值按字符串写入。失败时返回null。
	 */
	public static String createXmlContent(BctiParameters params) {
		String result = null;
		try {
			StringWriter writer = new StringWriter();
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			serializer.setOutput(writer);
			// The encoding is only declared here, since the StringWriter holds characters; a null
			// standalone leaves that attribute out.
			serializer.startDocument("UTF-8", null);
			writeParameters(serializer, params);
			serializer.endDocument();
			result = writer.toString();
		} catch (XmlPullParserException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
		return result;
	}

	private static void writeParameters(XmlSerializer serializer, BctiParameters params)
			throws IOException {
		for (Object key : params.keySet()) {
			// Keys must be Strings; any other key throws ClassCastException, which is not caught
			// and reaches the caller.
			String name = (String) key;
			Object value = params.get(name);
			serializer.startTag(null, name);
			if (value instanceof BctiParameters) {
				// For example {a:"1", b:{c:null}} is written as <a>1</a><b><c /></b>.
				writeParameters(serializer, (BctiParameters) value);
			} else if (value != null) {
				serializer.text(String.valueOf(value));
			}
			serializer.endTag(null, name);
		}
	}

}
