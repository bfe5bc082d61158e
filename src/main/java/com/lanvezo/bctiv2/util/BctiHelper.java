/*
 * Sends requests to the AAA /System interface and parses its replies. request() form-encodes a
 * Bundle into a POST body, sends it through HttpManager2.request and returns null on any failure.
 * parseResult() walks the XML reply recursively: a BaseBctiModel may claim any element, and
 * unclaimed leaf text goes into an output Bundle keyed by element name. parseResult throws unless
 * the Result element under Root carries ResultCode 0. The remaining helpers log a reply Bundle
 * with token values reduced to their length, find a non-loopback local address and read the device
 * ID with a fixed fallback.
 */
package com.lanvezo.bctiv2.util;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanvezo.bctiv2.BctiException;
import com.lanvezo.bctiv2.model.BaseBctiModel;
import com.lanvezo.bctiv2.net.HttpManager2;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 核心AAA(/System)请求的发送和应答解析。
 */
public class BctiHelper {

	private static final String TAG = "BctiHelper";

	/**
	 * 以表单(application/x-www-form-urlencoded)POST发送params中的各项(request、rt)，
	 * 返回应答内容；任何失败都返回null。
	 */
	public static String request(String url, Bundle params) {
		String result = null;
		try {
			StringBuilder sb = new StringBuilder();
			// Keys follow the Bundle's own iteration order, which is not fixed; a null value is
			// sent as an empty value, e.g. rt=null becomes "rt=".
			for (String key : params.keySet()) {
				if (sb.length() > 0) {
					sb.append("&");
				}
				String value = params.getString(key);
				sb.append(URLEncoder.encode(key, "UTF-8")).append("=")
						.append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
			}
			Bundle headers = new Bundle();
			headers.putString("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			result = HttpManager2.request(url, "POST", headers, sb.toString());
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.toString());
		} catch (BctiException e) {
			Log.e(TAG, "request " + url + " failed: " + e.getMessage());
		}
		return result;
	}

	/**
	 * 解析应答 &lt;Root&gt;&lt;Result ResultCode="0" .../&gt;&lt;Response&gt;...&lt;/Response&gt;&lt;/Root&gt;。
	 * 每个开始标签先交给model.parseElement(父元素名, 元素名)处理；未处理的只含文本的元素
	 * 以元素名存入out。
	 *
	 * @return 成功(ResultCode为0)时返回true
	 * @throws BctiException 应答无法解析、缺少ResultCode或ResultCode不为0
	 */
	public static boolean parseResult(String xml, Bundle out, BaseBctiModel model)
			throws BctiException {
		// Starts at RESULT_CODE_DEFAULT, so a reply with no Result element, or no ResultCode on
		// it, still fails below.
		int resultCode = BctiException.RESULT_CODE_DEFAULT;
		String resultMsg = null;
		// A leading byte-order mark is removed; left in place, it would count as text before the
		// root element, which the parser may reject.
		if (xml.startsWith("\uFEFF")) {
			xml = xml.substring(1);
		}
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));
			int event = parser.next();
			// Skips the prolog up to the root start tag; an empty document reaches END_DOCUMENT
			// and keeps resultCode at the default.
			while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
				event = parser.next();
			}
			if (event == XmlPullParser.START_TAG) {
				String[] result = new String[2];
				// The root is read with an empty parent path, so only children of Root can match
				// as Result.
				readElement(parser, "", out, model, result);
				if (result[0] != null) {
					// For example, ResultCode=" 0 " trims to 0 and succeeds, while "abc" throws
					// NumberFormatException and is reported as an invalid ResultCode.
					resultCode = Integer.parseInt(result[0].trim());
				}
				resultMsg = result[1];
			}
		} catch (XmlPullParserException e) {
			throw new BctiException("parse error", e);
		} catch (IOException e) {
			throw new BctiException("parse error", e);
		} catch (NumberFormatException e) {
			throw new BctiException("invalid ResultCode", e);
		}
		if (resultCode != BctiException.RESULT_CODE_SUCCESS) {
			if (resultMsg == null) {
				resultMsg = resultCode == BctiException.RESULT_CODE_DEFAULT ? "no ResultCode"
						: "ResultCode " + resultCode;
			}
			throw new BctiException(resultMsg, resultCode);
		}
		return true;
	}

	/**
	 * 读取当前元素，结束时停在它的结束标签上。Root下Result的ResultCode和ResultMsg记入result。
	 */
	private static void readElement(XmlPullParser parser, String path, Bundle out,
			BaseBctiModel model, String[] result) throws IOException, XmlPullParserException {
		String name = parser.getName();
		// path holds only the parent element's name, not the full chain of ancestors.
		boolean isResult = "Root".equals(path) && "Result".equals(name);
		if (isResult) {
			result[0] = parser.getAttributeValue(null, "ResultCode");
			result[1] = parser.getAttributeValue(null, "ResultMsg");
		}
		// The model sees each element first; if it returns true, it must have read the element up
		// to its end tag, because this method returns at once.
		if (model.parseElement(parser, path, name, out)) {
			return;
		}
		if (isResult) {
			// An unclaimed Result is skipped whole, so its children never reach out.
			XmlParseHelper.skip(parser);
			return;
		}
		StringBuilder text = new StringBuilder();
		boolean hasChildren = false;
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.START_TAG) {
				hasChildren = true;
				readElement(parser, name, out, model, result);
			}
		}
		// Only leaf elements are stored. A later leaf with the same name overwrites an earlier
		// one, e.g. two Name elements leave the second value.
		if (!hasChildren) {
			out.putString(name, text.toString().trim());
		}
	}

	/**
	 * 把应答内容写入日志；令牌只记录长度。
	 */
	public static void logResponse(Bundle bundle) {
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			// The key is matched as a case-insensitive substring, so both UserToken and
			// tokenExpire are logged by length only.
			if (key.toLowerCase().contains("token") && value != null) {
				Log.i(TAG, key + " length=" + String.valueOf(value).length());
			} else {
				Log.i(TAG, key + "=" + value);
			}
		}
	}

	/**
	 * 返回找到的第一个非回环本地地址，未找到时返回null。
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					// Returns the first match in interface order, which may be an IPv6 or
					// link-local address.
					if (!address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			Log.e(TAG, e.toString());
		}
		return null;
	}

	/**
	 * 设备号(IMEI)，取不到时使用固定值"AABBCCDD8800"。
	 */
	public static String obtainDeviceId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// On Android this call needs the READ_PHONE_STATE permission; without it, a
		// SecurityException is thrown.
		String deviceId = telephonyManager.getDeviceId();
		if (deviceId == null || deviceId.length() == 0) {
			// Every device without a readable ID reports this same value.
			deviceId = "AABBCCDD8800";
		}
		return deviceId;
	}

}
