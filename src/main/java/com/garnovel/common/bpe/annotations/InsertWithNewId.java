package com.garnovel.common.bpe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库插入（带更新后ID返回值的）注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface InsertWithNewId {

    /**
     * 定义服务名
     */
    String value();

    /**
     * 定义错误码
     */
    int msgId() default 0;
}
