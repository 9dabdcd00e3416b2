/*
 * Holds one dictionary entry of type, name and string value. Each typed getter returns the
 * caller's default only when the value is null; otherwise it converts the string with the matching
 * TypeSafe method. An empty string is therefore converted rather than defaulted.
 */
package com.garnovel.common.cfgservice;

import krpc.rpc.util.TypeSafe;

public class Dict {

	private String type;
	private String name;
	private String value;

	/**
	 * Returns the raw value, empty strings included.
	 */
	public String getStringValue(String defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	public int getIntValue(int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		return TypeSafe.anyToInt(value);
	}

	public long getLongValue(String key, long defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		return TypeSafe.anyToLong(value);
	}

	public double getDoubleValue(String key, double defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		return TypeSafe.anyToDouble(value);
	}

	public boolean getBoolValue(String key, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		return TypeSafe.anyToBool(value);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
