package com.garnovel.common.bpe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库查询注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Select {

    /**
     * 定义服务名
     */
    String value();

    /**
     * 是否是动态sql
     */
    boolean dynamic() default false;

    /**
     * 动态返回值（参考分页注解格式）
     */
    String dynamicValues() default "0,-1";

    /**
     * 定义错误码
     */
    int msgId() default 0;
}
