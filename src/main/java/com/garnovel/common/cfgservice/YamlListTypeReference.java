package com.garnovel.common.cfgservice;

import com.fasterxml.jackson.core.type.TypeReference;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * generate a list type based on the passed class
 */

public class YamlListTypeReference extends TypeReference<ArrayList<Object>> {

	private Type t;

	YamlListTypeReference(Class cls) {
		t = new YamlListType(cls);
	}

	/**
	 * Replaces the captured ArrayList<Object> type with the YamlListType built from the class
	 * given at construction.
	 */
	@Override
	public Type getType() {
		return t;
	}

}
