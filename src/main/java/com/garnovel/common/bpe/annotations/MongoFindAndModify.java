/*
 * Runtime method annotation in which doc is required, while query, collection and msgId are
 * optional, defaulting to "{}", an empty string and 0.
 */
package com.garnovel.common.bpe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MongoFindAndModify {

    String doc();

    String query() default "{}";

    String collection() default "";

    int msgId() default 0;
}
