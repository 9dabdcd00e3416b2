/*
 * Runtime-retained method annotation that names a table and its audit column names. Only tableName
 * must be given; the other five fall back to snake_case defaults.
 */
package com.garnovel.common.bpe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Auto {

    String tableName();

    String createBy() default "create_by";

    String createTime() default "create_time";

    String updateBy() default "update_by";

    String updateTime() default "update_time";

    String isDeleted() default "is_deleted";
}
