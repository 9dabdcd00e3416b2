/*
 * Holds one time slot's request outcomes for the sliding window. Success and failure counters are
 * bumped atomically, read separately or summed, and reset together with a record of when the reset
 * happened.
 */
package com.garnovel.common.ggf5.resource.circuitbreaker;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 存放请求结果的bucket,内部统计成功/失败次数
 * 支持清理bucket
 */
public class Bucket{

    /**
     * 清理时刻
     */
    private AtomicLong clearTimestamp = new AtomicLong(0);

    /**
     * 失败次数
     */
    private AtomicInteger totalFailCount = new AtomicInteger(0);
    /**
     * 成功次数
     */
    private AtomicInteger totalSuccessCount = new AtomicInteger(0);

    public void  logSuccess(){
        totalSuccessCount.incrementAndGet();
    }

    public void logFail(){
        totalFailCount.incrementAndGet();
    }

    public int getTotalFailCount(){
        return totalFailCount.get();
    }
    public int getTotalSuccessCount(){
        return totalSuccessCount.get();
    }
    public int getTotalReqCount(){
        // Reads the two counters one after the other, so while other threads are logging, the sum
        // can mix values taken at slightly different moments.
        return totalFailCount.get()+totalSuccessCount.get();
    }

    /**
     * 清空bucket,包括重置计数器
     */
    public void clear(){
        // The timestamp is written first and then each counter is zeroed, as three separate writes
        // rather than one atomic step. Until the first clear, getClearTimestamp returns 0.
        clearTimestamp.set(System.currentTimeMillis());
        totalSuccessCount.set(0);
        totalFailCount.set(0);
    }

    /**
     * 获取清理时刻
     * @return
     */
    public long getClearTimestamp(){
        return clearTimestamp.get();
    }

    @Override
    public String toString() {
        return "Bucket{" +
                "clearTimestamp=" + clearTimestamp +
                ", totalFailCount=" + totalFailCount +
                ", totalSuccessCount=" + totalSuccessCount +
                '}';
    }
}
