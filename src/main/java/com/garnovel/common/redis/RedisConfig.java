/*
 * Shared Redis constants: a log type tag and a process-wide atomic sequence counter.
 */
package com.garnovel.common.redis;

import java.util.concurrent.atomic.AtomicInteger;

public class RedisConfig {
    public static final String LOG_TYPE = "REDIS";
    //计数器
    public static AtomicInteger seq = new AtomicInteger(0);
}
