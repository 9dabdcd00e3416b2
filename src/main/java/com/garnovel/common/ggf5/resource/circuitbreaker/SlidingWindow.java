/*
 * Counts successes and failures over a rolling time span split into a ring of buckets. The bucket
 * is chosen by the current time divided by the bucket span, modulo the bucket count. Each log call
 * first runs the synchronized clear step on its bucket, which uses the shared cursor and
 * lastRequestTime to wipe outdated data, then increments that bucket and records the request time.
 * The two read methods sum over all buckets without locking.
 */
package com.garnovel.common.ggf5.resource.circuitbreaker;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  存放多个bucket的窗口,支持按时间取模映射
 *
 *  清理策略按时间进行
 *  1.最后一次访问 到 当前访问 超过一个完整的滑动窗口时间,清理整个窗口
 *  2.上次访问桶 到 本次访问桶之间的其他桶清理
 *  3.清理桶当前时间 到 桶最后一次清理的时间差 超过桶跨度时间 将清理该桶
 *
 *  例如:
 *  起始状态:
 *  index  时间戳
 *   0    0
 *   1    1
 *   2    2
 *   3    3
 *
 *   T+3
 *   index  时间戳
 *   0    3
 *   1    1
 *   2    2
 *   3    3
 *
 *  T+6
 *   index  时间戳
 *   0    3
 *   1    6
 *   2    2
 *   3    3
 *
 * 桶的时间跨度为 1 秒, 桶个数为 4
 * 访问时, 根据访问的当前时刻取模 计算桶索引,对该桶清理
 */
public class SlidingWindow {
    private static final Logger LOGGER = LoggerFactory.getLogger(SlidingWindow.class);
    /**
     * 桶的时间跨度,毫秒
     */
    private int bucketTimespanMillis;
    /**
     * 桶集合
     */
    private Bucket[] buckets;
    /**
     * 上次访问桶 标识
     */
    private AtomicInteger cursor = new AtomicInteger(0);

    /**
     * 整个window最后一次访问时刻
     */
    private AtomicLong lastRequestTime = new AtomicLong(0);

    /**
     * 初始化窗口
     * @param bucketSize 桶数组长度
     * @param bucketTimespanMillis 桶时间跨度
     */
    public SlidingWindow(int bucketSize, int bucketTimespanMillis) {
        initBuckets(bucketSize);
        this.bucketTimespanMillis = bucketTimespanMillis;
    }

    /**
     * 初始化桶
     * @param bucketSize
     */
    private void initBuckets(int bucketSize) {
        buckets = new Bucket[bucketSize];
        for (int i=0;i<buckets.length;i++){
            buckets[i] = new Bucket();
        }
    }

    /**
     * 根据当前时刻映射桶索引
     * @return
     */
    private int locationIndex(){
        // With a 1000 ms span and 4 buckets, time 5300 gives 5300/1000 = 5 and 5 % 4 = 1, so
        // bucket 1. The same index comes round again every 4000 ms.
        return (int)((System.currentTimeMillis()/bucketTimespanMillis)%buckets.length);
    }

    /**
     * 清理两个桶之间的桶
     *
     * 例如a桶1次,e桶5次,需要抹掉 b-d 桶的数据
     * a b c d e f g h i j
     * +---+---+---+---+---+---+---+---+---+---+
     * | 1 | x | y | z | 5 | x | y | z | z | z |
     * +---+---+---+---+---+---+---+---+---+---+
     * @param fromIndex
     * @param toIndex
     */
    private void clearBetween(int fromIndex,int toIndex){
        //因为是环状的
        int index = (fromIndex+1)%buckets.length;
        // Walks forward around the ring from the bucket after fromIndex and stops before toIndex.
        // Going from 3 to 1 in 4 buckets clears only bucket 0.
        while (index!=toIndex){
            buckets[index].clear();
            index = (index+1)%buckets.length;
        }
    }

    /**
     * 清理所有的桶
     */
    private void clearAll() {
        for (int i=0;i<buckets.length;i++){
            buckets[i].clear();
        }
    }

    /**
     * 本次访问的索引为i, 当i!=上次访问桶cursor时,属于两个桶之间的时间断档
     *  &桶清理
     */
    private synchronized void clear(int index) {
        // The index was computed before taking the lock. If time has moved into another bucket
        // meanwhile, this call clears nothing.
        if (index != locationIndex()) {
            return;
        }
        int oldCursor = cursor.getAndSet(index);
        //将要访问的桶
        Bucket bucket = buckets[index];
        // lastRequestTime starts at 0, so the very first request takes this branch. With 1000 ms
        // and 4 buckets, a gap of 4000 ms or more means every bucket holds outdated data.
        if(System.currentTimeMillis()-lastRequestTime.get()>=bucketTimespanMillis*buckets.length){
            //过了一个完整的滑动窗口时间,说明当前存储的都是历史过期数据,全部抹去
            clearAll();
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("clear all");
            }
        }else if(oldCursor!=index){
            //距离上次访问桶不是当前桶,可能过了几个桶的时间,所以本次先将本桶清理,然后清理两个桶之间的桶
            bucket.clear();
            // The current bucket is cleared on its own because clearBetween stops before toIndex.
            clearBetween(oldCursor,index);
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("clear bucket {},{}",oldCursor,index);
            }
        }else if(Math.abs(System.currentTimeMillis()-bucket.getClearTimestamp())>bucketTimespanMillis){
            //距离上次清理时间超过一个桶的跨度,所以应该清理
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("clear bucket {}",index);
            }
            // Reached when the index is unchanged since the last request. The bucket is reset if
            // its last clear is more than one span old, measured as an absolute difference.
            bucket.clear();
        }

    }

    /**
     * 记录一次成功
     */
    public void logSuccess(){
        int idx = locationIndex();
        clear(idx);
        // The count is taken after clear returns and outside its lock. lastRequestTime is then
        // updated so the next call measures its gap from this request.
        buckets[idx].logSuccess();
        lastRequestTime.set(System.currentTimeMillis());
    }

    /**
     * 记录一次失败
     */
    public void logFail(){
        int idx = locationIndex();
        clear(idx);
        buckets[idx].logFail();
        lastRequestTime.set(System.currentTimeMillis());
    }
    /**
     * 获取滑动窗口内的总请求数
     * @return  成功+失败
     */
    public int getTotalReqCount(){
        int totalReqCount = 0;
        for(Bucket bucket:buckets){
            // Buckets are only cleared by log calls, so a bucket whose slot has passed still
            // counts here until a later log call reaches it.
            totalReqCount = totalReqCount+bucket.getTotalReqCount();
        }
        return totalReqCount;
    }

    /**
     * 获取滑动窗口内的总失败百分比
     * @return
     */
    public float getFailPercent(){
        int totalSuccessCount = 0;
        int totalFailCount = 0;
        for(Bucket bucket:buckets){
            totalFailCount = totalFailCount+bucket.getTotalFailCount();
            totalSuccessCount = totalSuccessCount+bucket.getTotalSuccessCount();
        }
        // Uses float division: 3 failures and 1 success give 75.0, while an empty window gives
        // 0/0, which is NaN.
        return (totalFailCount*100f)/(totalFailCount+totalSuccessCount);
    }

    @Override
    public String toString() {
        return "Window{" +
                "failPercent=" + getFailPercent()+
                ",totalCount="+ getTotalReqCount()+
                '}';
    }
}
