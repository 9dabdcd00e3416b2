/*
 * Runtime method annotation that requires doc, with an optional query of "{}", an empty collection
 * and msgId 0; its members match MongoUpdateMulti and MongoUpsert.
 */
package com.garnovel.common.bpe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MongoUpdateFirst {

    String doc();

    String query() default "{}";

    String collection() default "";

    int msgId() default 0;
}
