/*
 * Runtime method annotation whose doc defaults to "{}", collection to an empty string and msgId to
 * 0, so it can be applied with no arguments.
 */
package com.garnovel.common.bpe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MongoCreateCollection {

    String doc() default "{}";

    String collection() default "";

    int msgId() default 0;
}
