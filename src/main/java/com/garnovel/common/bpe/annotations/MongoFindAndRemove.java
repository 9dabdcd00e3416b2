/*
 * Runtime method annotation with the same members and defaults as MongoFindAllAndRemove; every
 * member is optional, so it can be written bare.
 */
package com.garnovel.common.bpe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MongoFindAndRemove {

    String query() default "{}";

    String collection() default "";

    int msgId() default 0;
}
