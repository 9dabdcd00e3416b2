/*
 * Holds the tuning values that ResourceWrapper reads to run its circuit breaker. The bucket size
 * and timespan shape the sliding window and are read once, when the resource is built. The volume
 * and percentage limits decide when a CLOSE breaker opens, the sleep time decides when OPEN may
 * become HALF_OPEN, and the revert count decides when HALF_OPEN closes. The other values are read
 * on each call, so changing them affects the next call.
 */
package com.garnovel.common.ggf5.resource;

/**
 * Plain mutable holder with no validation, so zero or negative values pass straight into the
 * breaker checks.
 */
public class Threshold {
    /**
     * 桶的大小
     */
    private int bucketSize = 10;

    /**
     * 每个桶覆盖的时间
     */
    private int bucketTimespanMillis = 1000;

    /**
     * 时间窗口请求总次数阈值（如果总次数低于这个阈值，一律不开启断路器）
     */
    private int requestVolumeThreshold = 10;

    /**
     * 错误请求占总请求的比率阈值
     */
    private float errorThresholdPercentage = 10f;

    /**
     * 断路开启状态持续时长，过了这个时长则半开  单位：秒
     */
    private int sleepWindowInSeconds = 30;

    /**
     * 可恢复的阈值，如果这个时间窗口内，连续的成功次数大于这个阈值，那么会合上断路器
     */
    private int continueSuccessCountToRevert = 1;

    public int getBucketSize() {
        return bucketSize;
    }

    public void setBucketSize(int bucketSize) {
        this.bucketSize = bucketSize;
    }

    public int getBucketTimespanMillis() {
        return bucketTimespanMillis;
    }

    public void setBucketTimespanMillis(int bucketTimespanMillis) {
        this.bucketTimespanMillis = bucketTimespanMillis;
    }

    public int getRequestVolumeThreshold() {
        return requestVolumeThreshold;
    }

    public void setRequestVolumeThreshold(int requestVolumeThreshold) {
        this.requestVolumeThreshold = requestVolumeThreshold;
    }

    /**
     * Opening requires the window's fail percentage to be strictly greater than this value.
     */
    public float getErrorThresholdPercentage() {
        return errorThresholdPercentage;
    }

    public void setErrorThresholdPercentage(float errorThresholdPercentage) {
        this.errorThresholdPercentage = errorThresholdPercentage;
    }

    /**
     * Compared against whole elapsed seconds, so 0 lets the first getState read after opening move
     * to HALF_OPEN.
     */
    public int getSleepWindowInSeconds() {
        return sleepWindowInSeconds;
    }

    public void setSleepWindowInSeconds(int sleepWindowInSeconds) {
        this.sleepWindowInSeconds = sleepWindowInSeconds;
    }

    /**
     * The streak must be strictly greater than this value, so the default of 1 needs two successes
     * in a row.
     */
    public int getContinueSuccessCountToRevert() {
        return continueSuccessCountToRevert;
    }

    public void setContinueSuccessCountToRevert(int continueSuccessCountToRevert) {
        this.continueSuccessCountToRevert = continueSuccessCountToRevert;
    }

    @Override
    public String toString() {
        return "Threshold{" +
                "bucketSize=" + bucketSize +
                ", bucketTimespanMillis=" + bucketTimespanMillis +
                ", requestVolumeThreshold=" + requestVolumeThreshold +
                ", errorThresholdPercentage=" + errorThresholdPercentage +
                ", sleepWindowInSeconds=" + sleepWindowInSeconds +
                ", continueSuccessCountToRevert=" + continueSuccessCountToRevert +
                '}';
    }
}
