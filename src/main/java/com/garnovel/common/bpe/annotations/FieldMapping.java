/*
 * Runtime method annotation that pairs a name with a value. It is repeatable, so several on one
 * method are wrapped in FieldMappings.
 */
package com.garnovel.common.bpe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Repeatable(FieldMappings.class)
public @interface FieldMapping {

    String name();

    String value();
}
