/*
 * Insertion-ordered map of named request values. It can nest other BctiParameters to form a tree,
 * which BaseBctiModel hands to XmlContentCreator.
 */
package com.lanvezo.bctiv2;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * BCTI请求参数类。
 */
public class BctiParameters {

	/**
	 * LinkedHashMap keeps keys in insertion order, so keySet iterates them in the order they were
	 * put.
	 */
	private Map values;

	public BctiParameters() {
		values = new LinkedHashMap();
	}

	public void clear() {
		values.clear();
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public String getString(String key) {
		Object obj = values.get(key);
		// A missing key and a non-string value, such as a nested BctiParameters, both give null.
		return (obj instanceof String) ? (String) obj : null;
	}

	public Set keySet() {
		return values.keySet();
	}

	public void put(String key, Object value) {
		// Null or empty keys are dropped silently, but a null value is still stored under a valid
		// key.
		if (!TextUtils.isEmpty(key)) {
			values.put(key, value);
		}
	}

	public void putString(String key, String value) {
		if (!TextUtils.isEmpty(key)) {
			values.put(key, value);
		}
	}

	public void remove(String key) {
		if (values.containsKey(key)) {
			values.remove(key);
		}
	}

}
