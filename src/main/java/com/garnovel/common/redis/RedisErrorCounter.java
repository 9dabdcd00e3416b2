/*
 * Counts Redis errors per cluster address for the health plugin. A caller sets currrentTemplate on
 * its thread, and addErrorCount then adds one error to that template's address string.
 * getErrorCount hands over the counts gathered so far and starts a new window.
 */
package com.garnovel.common.redis;

import java.util.HashMap;

import org.springframework.data.redis.core.RedisTemplate;

public class RedisErrorCounter {

    public static ThreadLocal<RedisTemplate> currrentTemplate = new ThreadLocal<>();

    private static Object lock=new Object();

    private static HashMap<String,Integer> errorCount=new HashMap<>();

    public static void addErrorCount() {
        RedisTemplate t= currrentTemplate.get();
        // With no template bound to this thread the error is dropped.
        if (t==null) return;
        String addr= RedisInstrument.getTargetAddrs(t);
        if (addr==null) return;
        synchronized(lock) {
            int n= errorCount.getOrDefault(addr, 0);
            n++;
            errorCount.put(addr, n);
        }
    }

    /**
     * Swaps in a fresh map under the lock, so each error is returned by exactly one call and the
     * returned map is no longer written to.
     */
    public static HashMap<String,Integer> getErrorCount() {
        HashMap<String,Integer> t;
        synchronized (lock) {
            t= errorCount;
            errorCount=new HashMap<>();
        }
        return t;
    }
}
