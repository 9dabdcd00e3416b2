/*
 * Serialises any object to a JSON string with krpc's Json.toJson; CONVERTER is a shared instance.
 */
package com.garnovel.common.mongo.converter;

import krpc.common.Json;

import org.springframework.core.convert.converter.Converter;

public class JsonConverter implements Converter<Object, String> {
    public static JsonConverter CONVERTER = new JsonConverter();

    @Override
    public String convert(Object source) {
        return Json.toJson(source);
    }
}
