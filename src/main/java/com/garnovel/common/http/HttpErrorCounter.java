/*
 * Keeps a thread-safe count of HTTP errors per address. addErrorCount increments a count under the
 * lock. getErrorCount returns the accumulated map and puts a fresh one in its place, so each call
 * yields only the errors recorded since the previous call.
 */
package com.garnovel.common.http;

import java.util.HashMap;

public class HttpErrorCounter {
    private static Object lock = new Object();
    private static HashMap<String, Integer> errorCount = new HashMap<String, Integer>();

    public static void addErrorCount(String addr) {
        synchronized (lock) {
            int n = errorCount.getOrDefault(addr, 0);
            n++;
            errorCount.put(addr, n);
        }
    }

    public static HashMap<String, Integer> getErrorCount() {
        HashMap<String, Integer> counts;
        synchronized (lock) {
            counts = errorCount;
            // The map is swapped rather than copied. addErrorCount never touches the returned map
            // again, so the caller can iterate it without holding the lock.
            errorCount = new HashMap<String, Integer>();
        }
        return counts;
    }

}
