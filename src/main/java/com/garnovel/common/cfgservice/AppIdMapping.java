/*
 * Runtime method annotation holding an app id field name and a unique fields string, both empty by
 * default.
 */
package com.garnovel.common.cfgservice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface AppIdMapping {
	String appIdField() default "";
	String uniqueFields() default "";
}
