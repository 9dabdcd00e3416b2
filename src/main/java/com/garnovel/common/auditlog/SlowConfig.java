/*
 * Public static fields that are not final, so any code can change a backend's slow-call threshold
 * while the service runs.
 */
package com.garnovel.common.auditlog;

/**
 *
 * slow call thresholds, in milliseconds
 */
public class SlowConfig {

    public static int slowSqlMillis = 500;
    public static int slowRedisMillis = 50;
    public static int slowHttpMillis = 1000;
    public static int slowKafkaMillis = 50;
    public static int slowMqMillis = 50;
    public static int slowHbaseMillis = 5000;
    public static int slowMongoMillis = 200;
    public static int slowOssMillis = 3000;
}
