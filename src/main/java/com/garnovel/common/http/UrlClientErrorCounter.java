/*
 * Counts errors per target address under a lock; getErrorCount hands back the whole map and starts
 * an empty one, so each call returns only the counts since the previous call.
 */
package com.garnovel.common.http;

import java.util.HashMap;

public class UrlClientErrorCounter {
    private static Object lock = new Object();
    private static HashMap<String,Integer> errorCount = new HashMap<>();

    public static void addErrorCount(String addr) {
        synchronized (lock) {
            int n = errorCount.getOrDefault(addr, 0);
            n++;
            errorCount.put(addr, n);
        }
    }

    public static HashMap<String,Integer> getErrorCount() {
        HashMap<String,Integer> t;
        synchronized (lock) {
            t = errorCount;
            errorCount = new HashMap<>();
        }
        return t;
    }
}
