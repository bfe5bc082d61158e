/*
 * Fetches filter definitions from the QueryFilter service over HTTP POST and parses them into a
 * list, without the BaseRequest parse flow. execute calls fetchBytes, which builds the URL from
 * host, serviceName and params, reads the whole body, strips a leading UTF-8 byte-order mark and
 * prepends an XML declaration. parseResponse feeds those bytes to a pull parser, and parseDocument
 * passes each start tag to parseFilterTag, which stores the parsed list in the filters field.
 * execute returns that field, so a failed fetch or parse returns whatever filters already held,
 * which is null on a fresh instance.
 */
package com.eltelin.request;

import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 获取过滤器结果
 * 
 */
public class QueryFilterRequest {

	public static final String REQUEST_QUERY_FILTER = "ReqQueryFilter";

	private static final String USER_GROUP_FORMAT = "?UserGroup=%s";
	private static final String URL_FORMAT = "http://%s/Service/%s";

	/**
	 * When true, fetchBytes logs the URL and prints the response text before and after the
	 * declaration is added.
	 */
	boolean debug = false;
	String host;
	String serviceName;
	Bundle params;

	/**
	 * Assigned only by parseFilterTag after a successful parse; execute returns it as it stands.
	 */
	List filters;

	public QueryFilterRequest(String channelCode, String host, String cpCode) {
		this.host = host;
		serviceName = "QueryFilter";
		params = new Bundle();
		params.putString("UserGroup", cpCode);
		// A null channelCode leaves Type out of the query entirely.
		if (channelCode != null) {
			params.putString("Type", channelCode);
		}
	}

	/**
	 * 解析filter xml
	 * 
	 * @param parser
	 *            parser
	 * @return 是否解析成功
	 */
	private boolean parseDocument(XmlPullParser parser) {

		boolean result = true;

		try {

			int eventType = 0;

			// The do/while handles the current event before advancing, so the event the parser is
			// on at entry is processed too.
			do {
				eventType = parser.getEventType();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
				case XmlPullParser.END_DOCUMENT:
				default:
					break;
				case XmlPullParser.START_TAG:
					// Any start tag reached here must be named filter; another name returns false,
					// which ends the loop.
					result = parseFilterTag(parser);
					break;
				case XmlPullParser.END_TAG:
					break;
				}
			} while (parser.next() != XmlPullParser.END_DOCUMENT && result);

		} catch (XmlPullParserException e) {
			result = false;
			e.printStackTrace();
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}

	private byte[] stripBom(byte[] bytes) {
		// Only a leading EF BB BF sequence is removed; shorter input or other leading bytes come
		// back as the same array. Example: the 5 bytes EF BB BF 3C 61 become the 2 bytes 3C 61.
		if (bytes.length < 3 || !(bytes[0] == (byte) 0xef && bytes[1] == (byte) 0xbb && bytes[2] == (byte) 0xbf)) {
			return bytes;
		}
		byte[] ret = new byte[bytes.length - 3];
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = bytes[i + 3];
		}
		return ret;
	}

	private String buildUrl() {
		String url;
		url = String.format(URL_FORMAT, host, serviceName);
		// URL_FORMAT ends at the service name, so "?" separates it from the argument string.
		url += "?" + BaseRequest.toQueryString(params);
		return url;
	}

	/**
	 * 解析filter标签，将相关信息存储为Filter对象
	 * 
	 * @param parser
	 *            parser
	 * @return 是否解析成功
	 */
	private boolean parseFilterTag(XmlPullParser parser) {

		boolean result = false;

		String tagName = parser.getName();
		// A non-filter tag fails at once, before any parsing is tried.
		if (!tagName.equals("filter")) {
			return false;
		}

		try {
			// Parse exceptions are caught here and turned into false, and filters keeps its
			// earlier value because the assignment never completes.
			filters = BctiXmlParser.parseFilters(parser);
			result = true;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	private boolean parseResponse(byte[] content) {
		boolean result = false;
		// Null content, as from a failed fetch, is logged and reported as false without creating a
		// parser.
		if (content == null) {
			Log.e(REQUEST_QUERY_FILTER, "response content is empty");
		} else {
			InputStream is = new ByteArrayInputStream(content);
			// InputStreamReader decodes with the platform default charset.
			InputStreamReader reader = new InputStreamReader(is);
			try {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				XmlPullParser parser = factory.newPullParser();
				// parseDocument catches its own parse and I/O errors, so only factory or setInput
				// failures reach the catch below.
				parser.setInput(reader);
				result = parseDocument(parser);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 获取服务器响应结果字符串
	 * 
	 * @return 服务器响应结果字符串
	 */
	private byte[] fetchBytes() {
		byte[] ret = null;

		// Without a host no request is sent; the null return is handled by parseResponse as empty
		// content.
		if (host == null)
			return null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			if (debug)
				Log.d(REQUEST_QUERY_FILTER, buildUrl());
			HttpPost httpPost = new HttpPost(buildUrl());
			HttpResponse response = null;
			response = httpClient.execute(httpPost);

			HttpEntity entity = null;
			entity = response.getEntity();

			// The body is copied in 1024-byte chunks until read returns -1.
			byte[] bytes = new byte[1024];
			int length = -1;

			InputStream is = entity.getContent();
			OutputStream os = new ByteArrayOutputStream();

			while ((length = is.read(bytes)) != -1) {
				os.write(bytes, 0, length);
			}

			// toString and getBytes here both use the platform default charset.
			String xml = os.toString();
			if (debug)
				System.out.println(xml);
			// The mark is stripped before the declaration is prepended; otherwise it would sit
			// between the declaration and the content.
			byte[] newBytes = stripBom(xml.getBytes());
			xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
					+ new String(newBytes);
			if (debug)
				System.out.println(xml);
			ret = xml.getBytes();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Shutting down in finally releases the connection on success and on failure.
			httpClient.getConnectionManager().shutdown();
		}
		return ret;
	}

	public List execute() {
		// The boolean from parseResponse is dropped; callers see a failure only as a null or
		// unchanged list.
		parseResponse(fetchBytes());
		return filters;
	}

	public void setDebug(boolean enabled) {
		debug = enabled;
	}

}
