/*
 * Converts between JSON text and lists of maps that hold seven fixed program fields. JsonToList
 * parses an array and passes each element's text to JsonToMap. ListToJson does the reverse,
 * building the array text by hand from MapToJson strings. Parse failures are printed and returned
 * as null rather than thrown.
 */
package com.lanvezo.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json util
 *
 */
public class JsonUtil
{
	/**
	 * Returns null if the text is not a JSON object or the key is missing, since JSONObject.get
	 * throws for an absent key.
	 */
	public static Object JsonToObject(String strJson, String key)
	{
		Object Obj = null;
		try
		{
			JSONObject jobj = new JSONObject(strJson);
			Obj = jobj.get(key);
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
		return Obj;
	}
	public static List<Map<String, Object>> JsonToList(String data)
	{
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();		
		try {
			JSONArray jsonarry = new JSONArray(data);				
			String str = null;
			for (int i = 0 , size = jsonarry.length(); i < size ; i++ )
			{
				// Each element is turned back into text so JsonToMap can parse it again. An
				// element that is not an object, or that lacks any of the seven keys, is dropped
				// instead of failing the whole list.
				str =  jsonarry.get(i) + "";  
				Map<String, Object> map = JsonToMap(str);
				if (map != null)
					list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return list;	
	}
	
	/**
	 * All seven keys are required: JSONObject.get throws when one is absent, so the result is null
	 * rather than a partial map. A JSON null value is stored as JSONObject.NULL.
	 */
	public static Map<String, Object> JsonToMap(String data)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject jsmap = new JSONObject(data);
			
			map.put("programType", jsmap.get("programType"));
			map.put("programId",jsmap.get("programId"));		
			map.put("programName", jsmap.get("programName"));
			map.put("episode", jsmap.get("episode"));
			map.put("timestamp", jsmap.get("timestamp"));						
			map.put("clientType", jsmap.get("clientType"));
			map.put("createTime", jsmap.get("createTime"));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return map;		
	}
	
	public static String ListToJson(List<Map<String, Object>> datalist) {
		
		String json = "[";
		String mapStr = null;
		// Elements before the last get a trailing comma, and the last is appended alone. So an
		// empty list gives "[]" and a single element gives "[x]".
		int listSize = datalist.size() - 1;
		
		for (int i = 0; i < listSize; i++) {
			mapStr = MapToJson(datalist.get(i));
			if (mapStr != null)
				json += mapStr + ",";
		}
	
		// listSize is the index of the last element
		if (listSize >= 0) {
			mapStr = MapToJson(datalist.get(listSize));
			if (mapStr != null)
				json += mapStr;
		}
		
		json += "]";

		return json;
		
	}
	
	/**
	 * A key missing from the map gives null, and JSONObject.put with a null value removes the key,
	 * so that field is left out of the output.
	 */
	public static String MapToJson(Map<String, Object> datamap) {
		
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("programType",datamap.get("programType"));
			jobj.put("programId", datamap.get("programId"));
			jobj.put("programName", datamap.get("programName"));
			jobj.put("episode", datamap.get("episode"));
			jobj.put("timestamp", datamap.get("timestamp"));
			jobj.put("clientType", datamap.get("clientType"));
			jobj.put("createTime", datamap.get("createTime"));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
				
		return jobj.toString();
	}
}
