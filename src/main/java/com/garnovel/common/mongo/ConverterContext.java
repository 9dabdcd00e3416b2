/*
 * Holds the audit-log settings for Mongo calls: which method names are logged and which converter
 * turns each request argument or result into a string. Lookups always return a converter, falling
 * back to generic defaults when nothing specific is registered.
 */
package com.garnovel.common.mongo;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.garnovel.common.mongo.converter.DefaultResConverter;
import com.garnovel.common.mongo.converter.ToStringConverter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.core.convert.converter.Converter;

/**
 * 此对象用于保存各种状态, 最终传入到 MongoLogFormat 对象, 用于日志输出时转换的辅助决策
 *
 */
public class ConverterContext {
    // 保存那些函数需要进行审计日志
    private Set<String> loggable = new HashSet<>();

    // 保存那些类型使用默认的类型转换函数
    // key = class
    // val = converter
    private Map<Class, Converter> defaultConverters = new HashMap<>();

    // 保存动态的类型转换器
    // key = method
    // key = argument class
    // val = converter
    private Table<String, ArgMatcher, Converter> reqDynamicConverters = HashBasedTable.create();

    // 保存动态的类型转换器
    // key = method
    // val = converter
    private Map<String, Converter> resDynamicConverters = new HashMap<>();


    /**
     * 获取该方法是不是需要进行日志记录
     */
    public boolean isLoggable(String method) {
        return loggable.contains(method);
    }


    public void registerDynamicReqConverter(String method, Class<?> cls, Converter<? extends Object, String> converter) {
        // A second registration for the same method and declared class replaces the first.
        reqDynamicConverters.put(method, new ArgMatcher(cls), converter);
    }


    public Converter<Object, String> getReqConverter(String method, Class argCls, Class actualCls) {
        Converter converter;
        // Lookup order is method plus declared parameter class, then the argument's runtime class,
        // then toString; e.g. insert with a declared Object parameter gets the JSON converter the
        // builder registers.
        converter = reqDynamicConverters.get(method, new ArgMatcher(argCls));
        if (converter == null) {
            converter = defaultConverters.get(actualCls);
        }
        if (converter == null) {
            converter = ToStringConverter.CONVERTER;
        }
        return converter;
    }


    public Converter<Object, String> getResConverter(String method, Class cls) {
        Converter converter;
        // The result class is not consulted; only the method name selects a result converter.
        converter = resDynamicConverters.get(method);
        if (converter == null) {
            converter = DefaultResConverter.CONVERTER;
        }
        return converter;
    }


    public void setLoggable(String... methods) {
        for (String s : methods) {
            loggable.add(s);
        }
    }


    /**
     * Table key wrapping a class; equality and hash follow the wrapped class alone, so a freshly
     * built matcher finds an entry registered earlier.
     */
    static class ArgMatcher {
        public Class<?> cls;

        public ArgMatcher(Class<?> cls) {
            this.cls = cls;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ArgMatcher that = (ArgMatcher) o;
            return Objects.equals(cls, that.cls);
        }

        @Override
        public int hashCode() {
            return Objects.hash(cls);
        }
    }
}
