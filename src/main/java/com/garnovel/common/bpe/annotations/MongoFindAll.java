/*
 * Runtime method annotation that, besides query, collection and msgId, carries dynamic, false by
 * default, and dynamicValues, which defaults to the string "0,-1".
 */
package com.garnovel.common.bpe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MongoFindAll {

    String query() default "{}";

    String collection() default "";

    boolean dynamic() default false;

    String dynamicValues() default "0,-1";

    int msgId() default 0;
}
