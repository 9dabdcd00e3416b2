/*
 * Summarises a collection as its class name, the class of its first element, its size, and the
 * first element as JSON. For example, a three-item ArrayList of String gives
 * "ArrayList<String>(3)[<json>...]", and an empty one gives "ArrayList(0)".
 */
package com.garnovel.common.mongo.converter;

import java.util.Collection;

import krpc.common.Json;

import org.springframework.core.convert.converter.Converter;

public class CollectionConverter implements Converter<Collection, String> {
    public static CollectionConverter CONVERTER = new CollectionConverter();
    private static final String FORMAT0 = "%s(0)";
    private static final String FORMAT = "%s<%s>(%s)[%s...]";

    @Override
    public String convert(Collection source) {
        String type1 = source.getClass().getSimpleName();
        int size = source.size();
        if (size == 0) {
            return String.format(FORMAT0, type1);
        } else {
            Object first = source.iterator().next();
            // A null first element shows its type as "?".
            String type2 = (first == null) ? "?" : first.getClass().getSimpleName();
            String s = Json.toJson(first);
            return String.format(FORMAT, type1, type2, size, s);
        }
    }
}
