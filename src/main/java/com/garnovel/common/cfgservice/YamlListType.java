package com.garnovel.common.cfgservice;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * The type List<cls>, built at runtime so Jackson reads each YAML list item as a cls.
 */
public class YamlListType implements ParameterizedType {

	private final Class cls;

	public YamlListType(Class cls) {
		this.cls = cls;
	}

	@Override
	public Type[] getActualTypeArguments() {
		return new Type[] { cls };
	}

	@Override
	public Type getRawType() {
		return List.class;
	}

	@Override
	public Type getOwnerType() {
		return null;
	}

	@Override
	public String toString() {
		return List.class.getName() + "<" + cls.getTypeName() + ">";
	}
}
