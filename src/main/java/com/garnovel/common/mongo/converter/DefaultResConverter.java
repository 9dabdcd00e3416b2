/*
 * Renders a result as JSON through JsonConverter. Objects whose class name contains
 * "MongoCollection" give an empty string instead.
 */
package com.garnovel.common.mongo.converter;

import org.springframework.core.convert.converter.Converter;

public class DefaultResConverter implements Converter<Object, String> {
    public static DefaultResConverter CONVERTER = new DefaultResConverter();

    @Override
    public String convert(Object source) {
        if (source.getClass().getName().contains("MongoCollection")) {
            return "";
        }
        return JsonConverter.CONVERTER.convert(source);
    }
}
