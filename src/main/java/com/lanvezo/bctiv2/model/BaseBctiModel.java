/*
 * Base for request and response models. buildRequest wraps the caller's parameters in Root and
 * Request, renders them as XML and stores the text in a Bundle. parseElement, isAvailable, reset
 * and getData are default hooks that subclasses override to consume response elements and expose
 * parsed data.
 */
package com.lanvezo.bctiv2.model;

import android.os.Bundle;
import android.util.Log;

import com.lanvezo.bctiv2.BctiParameters;
import com.lanvezo.bctiv2.util.XmlContentCreator;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 请求模型基类。
 */
public class BaseBctiModel {

	/**
	 * Public mutable static shared by every model; setting it to false suppresses the length log
	 * in buildRequest.
	 */
	public static boolean loggingEnabled = true;

	private static final String REQUEST_KEY = "request";

	private static final String RT_KEY = "rt";

	private static final String TAG = "BctiModel";

	private static final String XML_FORMAT = "xml";

	public BaseBctiModel() {
	}

	private String toXml(BctiParameters requestParameters) {
		BctiParameters parameters = new BctiParameters();
		// Together with the next wrap this yields Root, then Request, then the caller's entries.
		parameters.put("Request", requestParameters);

		BctiParameters result = new BctiParameters();
		result.put("Root", parameters);

		return XmlContentCreator.createXmlContent(result);
	}

	/**
	 * 生成XML格式的请求字串。
	 */
	public Bundle buildRequest(BctiParameters params, Bundle target) {
		// Fails before any XML work when there is no Bundle to fill.
		if (null == target) {
			throw new IllegalStateException();
		}
		String xml = toXml(params);
		if (loggingEnabled) {
			// 请求内容可能含有密码摘要和令牌，只记录长度
			Log.i(TAG, "request length=" + (xml == null ? 0 : xml.length()));
		}
		target.putString(REQUEST_KEY, xml);
		// Stores the format tag under rt next to the XML body.
		target.putString(RT_KEY, XML_FORMAT);
		return target;
	}

	/**
	 * 返回数据是否可用。
	 */
	public boolean isAvailable() {
		return true;
	}

	/**
	 * 解析子节点。
	 */
	public boolean parseElement(XmlPullParser parser, String path,
			String element, Bundle bundle) throws IOException,
			XmlPullParserException {
		// False means the element was not consumed; subclasses call this as their fallback.
		return false;
	}

	public void reset() {
	}

	/**
	 * 返回Model中存储的数据。
	 */
	public Object getData() {
		return null;
	}

}
