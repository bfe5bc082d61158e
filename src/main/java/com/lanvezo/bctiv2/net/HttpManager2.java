/*
 * Sends one GET or POST with Apache HttpClient and returns the reply body as UTF-8 text. Every I/O
 * error, runtime error and non-200 status becomes a BctiException. A new client is built for each
 * call and its connection manager is shut down in finally, so no connections carry over between
 * calls.
 */
package com.lanvezo.bctiv2.net;

import android.os.Bundle;
import android.util.Log;

import com.lanvezo.bctiv2.BctiException;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * HTTP请求，返回应答内容。
 */
public class HttpManager2 {

	private static final String TAG = "HttpManager2";

	/**
	 * 发送请求并返回应答内容(UTF-8)。
	 *
	 * @param url 请求地址
	 * @param method "GET"或"POST"
	 * @param headers 请求头，可为null
	 * @param body POST的内容；若为一个已存在文件的路径(如打包的BI日志)，则发送该文件的内容
	 * @throws BctiException 网络错误或HTTP状态不是200
	 */
	public static String request(String url, String method, Bundle headers, String body)
			throws BctiException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpRequestBase request;
			// Any method other than GET, in any letter case, is sent as POST.
			if ("GET".equalsIgnoreCase(method)) {
				request = new HttpGet(url);
			} else {
				HttpPost post = new HttpPost(url);
				if (body != null) {
					File file = new File(body);
					// A body that names an existing regular file is sent as that file's bytes; any
					// other string, including a directory path, is sent as UTF-8 text.
					if (file.isFile()) {
						post.setEntity(new FileEntity(file, "application/octet-stream"));
					} else {
						post.setEntity(new StringEntity(body, "UTF-8"));
					}
				}
				request = post;
			}
			if (headers != null) {
				for (String key : headers.keySet()) {
					request.addHeader(key, headers.getString(key));
				}
			}
			HttpResponse response = httpClient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status != 200) {
				Log.e(TAG, "http status " + status);
				throw new BctiException("http status " + status);
			}
			// The entity must be read here, before finally shuts down the connection manager that
			// owns the stream.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			throw new BctiException(e);
		} catch (RuntimeException e) {
			// 地址无效(如没有主机)时HttpClient抛出的是运行时异常
			throw new BctiException(e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

}
