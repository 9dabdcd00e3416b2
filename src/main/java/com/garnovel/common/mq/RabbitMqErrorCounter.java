package com.garnovel.common.mq;

import java.util.HashMap;

/**
 * Counts errors per address across threads under one lock. getErrorCount swaps in a fresh map, so
 * each call returns the counts since the previous call and resets them.
 */
public class RabbitMqErrorCounter {
    private static Object lock = new Object();
    private static HashMap<String, Integer> errorCount = new HashMap<>();

    public static void addErrorCount(String addr) {
        synchronized (lock) {
            int n = errorCount.getOrDefault(addr, 0);
            n++;
            errorCount.put(addr, n);
        }
    }

    public static HashMap<String, Integer> getErrorCount() {
        HashMap<String, Integer> t;
        synchronized (lock) {
            t = errorCount;
            // Once swapped out under the lock, the returned map is no longer updated by
            // addErrorCount.
            errorCount = new HashMap<>();
        }
        return t;
    }
}
