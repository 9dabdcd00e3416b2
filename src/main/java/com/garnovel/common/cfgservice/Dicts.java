/*
 * Indexes Dict entries three ways: value to name and name to value, each keyed by type + "." +
 * lookup text, plus a per-type value-to-name map kept in list order. Lookups that miss return an
 * empty string.
 */
package com.garnovel.common.cfgservice;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Dicts {

	private Map<String, String> data1 = new HashMap<>();
	private Map<String, String> data2 = new HashMap<>();
	private Map<String, LinkedHashMap<String, String>> listMap = new HashMap<>();

	public Dicts(List<Dict> list) {

		for (Dict d : list) {
			data1.put(key2(d.getType(), d.getValue()), d.getName());
			data2.put(key2(d.getType(), d.getName()), d.getValue());

			LinkedHashMap<String, String> m = listMap.get(d.getType());
			if (m == null) {
				m = new LinkedHashMap<>();
				listMap.put(d.getType(), m);
			}
			// A repeated value under one type overwrites its name but keeps its first position in
			// the LinkedHashMap.
			m.put(d.getValue(), d.getName());
		}
	}

	private String key2(String typeCode, String v) {
		return typeCode + "." + v;
	}

	public String valueToName(String typeCode, String value) {
		String k = key2(typeCode, value);
		String v = data1.get(k);
		if (v == null) {
			return "";
		}
		return v;
	}

	public String nameToValue(String typeCode, String name) {
		String k = key2(typeCode, name);
		String v = data2.get(k);
		if (v == null) {
			return "";
		}
		return v;
	}

	/**
	 * Returns the stored map itself; an unknown type gets a new empty map that is not stored.
	 */
	public Map<String, String> list(String typeCode) {
		LinkedHashMap<String, String> d = listMap.get(typeCode);
		if (d == null) {
			d = new LinkedHashMap<>();
		}
		return d;
	}
}
