/*
 * Version codes for estimate ids: -1 for bad input, 0 for old data, 1 for decoupled.
 */
package com.garnovel.common.strategy;

public class Constant {

    //获取版本请求参数有误
    public static int NULL_EXCEPTION = -1;

    //旧的返回数据,没有解耦,version=0
    public static int ORIGIN_VERSION = 0;

    public static int DECOUPLING_VERSION = 1;
}
