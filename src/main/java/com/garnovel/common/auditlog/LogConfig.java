/*
 * Holds global, mutable character limits for HTTP, cache, database, messaging and storage log
 * entries, each 500 by default.
 */
package com.garnovel.common.auditlog;

/**
 *
 * log conf
 */
public class LogConfig {

    public static int httpLogMaxChars = 500;
    public static int redisLogMaxChars = 500;
    public static int dbLogMaxChars = 500;
    public static int hbaseLogMaxChars = 500;
    public static int mqLogMaxChars = 500;
    public static int mongoLogMaxChars = 500;
    public static int kafkaLogMaxChars = 500;
    public static int ossLogMaxChars = 500;
}
