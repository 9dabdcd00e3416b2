/*
 * Runtime method annotation like MongoFindAll but without dynamicValues; dynamic defaults to
 * false, query to "{}" and collection to empty.
 */
package com.garnovel.common.bpe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MongoFindOne {

    String query() default "{}";

    String collection() default "";

    boolean dynamic() default false;

    int msgId() default 0;
}
