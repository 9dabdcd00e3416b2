/*
 * Runtime method annotation naming begin and end time fields, default beginTime and endTime, plus
 * uniqueFields, default empty.
 */
package com.garnovel.common.cfgservice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface TimeBased {

	String beginTimeField() default "beginTime";
	String endTimeField() default "endTime";
	String uniqueFields() default "";
}
