// Stand-in for the FN SDK (a sign-in, billing and analytics service, not rebuilt).
package com.ssjj.fnsdk.core;

import java.util.HashMap;

public class SsjjFNParams {
	private final HashMap<String, Object> map = new HashMap<String, Object>();

	public void add(String key, String value) {
		map.put(key, value);
	}

	public String get(String key) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	public void addObj(String key, Object value) {
		map.put(key, value);
	}

	public Object getObj(String key) {
		return map.get(key);
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
