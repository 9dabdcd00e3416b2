/*
 * Per-thread slot for the latest mapper call name set by the MyBatis interceptors.
 */
package com.garnovel.common.db;

public class DbMsgNameHolder {
    public static final ThreadLocal<String> msgName = new ThreadLocal<>();
}
