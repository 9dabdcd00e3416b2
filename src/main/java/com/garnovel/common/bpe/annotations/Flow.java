/*
 * Class-level runtime annotation whose single required value is a string. @Inherited makes it
 * visible on subclasses of an annotated class.
 */
package com.garnovel.common.bpe.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定Flow的开始点
 *
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Flow {

    String value();
}
