/*
 * Ordered map from column name to value, built by chaining put calls. Its insertion order keeps
 * the ? marks and bound values aligned. Putting a key again replaces the value but keeps the key's
 * original position.
 */
package com.quaterio.jdbc;

import java.util.LinkedHashMap;
import java.util.Map;

public class Param {
	
	public Map<String, Object> param = new LinkedHashMap<>();
	
	private Param() {}
	
	public Param put(String key, Object value) {
		param.put(key, value);
		return this;
	}
	
	public static Param instance() {
		return new Param();
	}
	
	public static Param instance(String key, Object value) {
		return new Param().put(key, value);
	}
	
	public Map<String, Object> get() {
		return param;
	}

}
