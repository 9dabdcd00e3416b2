/*
 * Counts HBase call failures per target address under one lock. getErrorCount returns the
 * accumulated map and swaps in an empty one, so each read returns only the counts gathered since
 * the previous read.
 */
package com.garnovel.common.hbase.auditlog;

import java.util.HashMap;

public class HbaseErrorCounter {

    private static Object lock = new Object();
    private static HashMap<String, Integer> errorCount = new HashMap<>();

    public static void addErrorCount(String addr){
        synchronized (lock){
            int n = errorCount.getOrDefault(addr, 0);
            n++;
            errorCount.put(addr, n);
        }
    }

    public static HashMap<String, Integer> getErrorCount(){
        HashMap<String, Integer> t  ;
        synchronized (lock){
            t = errorCount;
            errorCount = new HashMap<>();
        }
        return t;
    }

}
