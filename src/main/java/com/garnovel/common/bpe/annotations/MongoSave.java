/*
 * Runtime method annotation that requires doc. collection and msgId can be left out, which gives
 * an empty string and 0.
 */
package com.garnovel.common.bpe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MongoSave {

    String doc();

    String collection() default "";

    int msgId() default 0;
}
