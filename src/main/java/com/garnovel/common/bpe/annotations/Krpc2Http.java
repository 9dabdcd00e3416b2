/*
 * Type-level runtime annotation in which serviceName is required. name, domainUrl and
 * domainUrlProperty default to empty strings when omitted.
 */
package com.garnovel.common.bpe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Krpc2Http {

    String name() default "";

    String serviceName();

    String domainUrl() default "";

    String domainUrlProperty() default "";
}
