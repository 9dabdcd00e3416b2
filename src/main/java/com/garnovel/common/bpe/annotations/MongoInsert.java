/*
 * Runtime method annotation whose doc string must be supplied; collection defaults to empty and
 * msgId to 0.
 */
package com.garnovel.common.bpe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MongoInsert {

    String doc();

    String collection() default "";

    int msgId() default 0;
}
