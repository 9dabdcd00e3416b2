/*
 * Runtime method annotation holding a query string that must be given, an optional collection that
 * defaults to empty, and msgId 0.
 */
package com.garnovel.common.bpe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库查询注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MongoAggregate {

    String query();

    String collection() default "";

    int msgId() default 0;
}
