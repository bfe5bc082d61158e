/*
 * Fetches the list of hot search keywords. QuerySearchKey posts an empty request to the URL in the
 * 'hotkey_server' meta-data, reads the whole response body and parses it. The body must be a JSON
 * object whose 'Response' value holds a JSON array, and each array element becomes a map of id,
 * searchkey, build_time and status. A network or outer-parse failure yields null, while elements
 * missing a field are just skipped.
 */
package com.lanvezo.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuerySearchHotKey {

	/**
	 * Blocks on network I/O for the whole request and read.
	 */
	public static List<Map<String, Object>> QuerySearchKey() {
		String strdata = doHttpPost();
		return parse(strdata);
	}

	private static String doHttpPost() {	
		HttpResponse response = null;
		HttpEntity entity = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpRequest = new HttpPost(GlobalVar.GetConfig("hotkey_server"));

			response = httpClient.execute(httpRequest);

			entity = response.getEntity();
			// Copies the body into memory in 1024-byte chunks; os.toString decodes it with the
			// platform default charset.
			byte[] bytes = new byte[1024];
			InputStream is = entity.getContent();
			OutputStream os = new ByteArrayOutputStream();
			int len = -1;

			while ((len = is.read(bytes)) != -1)
				os.write(bytes, 0, len);

			return os.toString();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Shutting down the connection manager in finally releases connections whether the
			// read succeeded or threw.
			httpClient.getConnectionManager().shutdown();
		}
		return null;

	}
	private static List<Map<String, Object>> parse(String data) {
		if (data != null) {
			JSONObject res = null;		
			try {
				res = new JSONObject(data);
				// Replaces data with the inner payload text, which JsonToList must parse as an
				// array.
				data = res.getString("Response");						
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}			
			return JsonToList(data);		
		}
		return null;
	}
	private static List<Map<String, Object>> JsonToList(String data) {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			JSONArray jsonarry = new JSONArray(data);

			String str = null;
			for (int i = 0, size = jsonarry.length(); i < size; i++) {
				// Each element is parsed again from its text. Elements that are not objects, or
				// that lack a field, make JsonToMap return null and are left out.
				str = jsonarry.get(i) + "";
				Map<String, Object> map = null;
				if ((map = JsonToMap(str)) != null)
					list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}

	/**
	 * Uses JSONObject.get, which throws for an absent key, so all four fields are required.
	 */
	private static Map<String, Object> JsonToMap(String data) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject jsmap = new JSONObject(data);

			map.put("id", jsmap.get("id"));
			map.put("searchkey", jsmap.get("searchkey"));
			map.put("build_time", jsmap.get("build_time"));
			map.put("status", jsmap.get("status"));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return map;
	}

}
