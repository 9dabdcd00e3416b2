/*
 * Renders any object through its own toString; CONVERTER is a shared instance.
 */
package com.garnovel.common.mongo.converter;

import org.springframework.core.convert.converter.Converter;

public class ToStringConverter implements Converter<Object, String> {
    public static ToStringConverter CONVERTER = new ToStringConverter();

    @Override
    public String convert(Object source) {
        return source.toString();
    }
}
