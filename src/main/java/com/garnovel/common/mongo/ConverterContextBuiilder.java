package com.garnovel.common.mongo;

import com.garnovel.common.mongo.converter.JsonConverter;

/**
 * 此类用于构造 {@link ConverterContext}
 *
 */
public class ConverterContextBuiilder {
    /**
     * 创建构建一个 {@link ConverterContext}
     */
    public static ConverterContext build() {
        // Each call returns a new, independent context.
        ConverterContext context = new ConverterContext();

        prepareLoggableMethod(context);

        prepareConverter(context);

        return context;
    }


    /**
     * 准备需要日志记录的实例
     */
    private static void prepareLoggableMethod(ConverterContext context) {

        // query data
        context.setLoggable("findAll", "findOne", "exists", "find", "findById");

        // update data
        context.setLoggable("findAndModify", "findAndRemove");

        // count data
        context.setLoggable("count");

        // insert data
        context.setLoggable("insert", "insertAll");

        // update data
        context.setLoggable("save", "upsert", "updateFirst", "updateMulti");

        // delete data
        context.setLoggable("remove", "findAllAndRemove");

        // collection operation
        context.setLoggable("createCollection", "dropCollection");
    }


    /**
     * 准备 converter
     */
    private static void prepareConverter(ConverterContext context) {
        // DBObject -> json
        context.registerDynamicReqConverter("insert", Object.class, JsonConverter.CONVERTER); // mongoTemplate 也有这个函数
        // Registered against Object.class, so these apply only where the intercepted method
        // declares that parameter as Object. Other declared types fall through to the default
        // converters.
        context.registerDynamicReqConverter("save", Object.class, JsonConverter.CONVERTER); // mongoTemplate 也有这个函数
        context.registerDynamicReqConverter("remove", Object.class, JsonConverter.CONVERTER); // mongoTemplate 也有这个函数
    }
}
