/*
 * Holds a per-thread message name in one static ThreadLocal slot.
 */
package com.garnovel.common.mongo;

public class MongoMsgNameHolder {
    public static final ThreadLocal<String> msgName = new ThreadLocal<>();
}
