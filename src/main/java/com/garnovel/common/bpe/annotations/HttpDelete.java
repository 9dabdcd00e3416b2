/*
 * Runtime method annotation with one required string, value. contentType, charset, retCodeField,
 * retMsgField and codeMapping default to empty strings, patterns to an empty array and msgId to 0.
 */
package com.garnovel.common.bpe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface HttpDelete {

    String value();

    String contentType() default "";

    String charset() default "";

    String retCodeField() default "";

    String retMsgField() default "";

    int msgId() default 0;

    String[] patterns() default {};

    String codeMapping() default "";
}
