/*
 * Base class that runs a subclass's doExecute through a circuit breaker. Each call records success
 * or failure in a sliding window. A failure while CLOSE trips the breaker to OPEN once the
 * request-volume and failure-percentage limits are both exceeded, and a failure while HALF_OPEN
 * reopens it. OPEN becomes HALF_OPEN only when getState is read after the sleep window, and enough
 * consecutive successes while HALF_OPEN close it again. The state, success streak and open time
 * are atomics, and compare-and-set decides which thread performs a transition.
 */
package com.garnovel.common.ggf5.resource;

import com.garnovel.common.ggf5.BreakerCallback;
import com.garnovel.common.ggf5.resource.circuitbreaker.SlidingWindow;

import java.security.InvalidParameterException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 所有资源都要集成的接口
 * 内置断路器特性
 */
public abstract class ResourceWrapper implements Resource {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceWrapper.class);

    /**
     * 当前状态
     */
    private AtomicReference<BreakerState> state = new AtomicReference<>(BreakerState.CLOSE);
    /**
     * 连续成功次数
     */
    private AtomicInteger continuesSuccessCount = new AtomicInteger(0);
    /**
     * 上次断开的时间
     */
    private AtomicLong lastBreakerOpenTime = new AtomicLong(0L);

    /**
     * Bucket count and span are read once here, so later changes to those threshold fields do not
     * affect this window.
     */
    private SlidingWindow window;

    /**
     * getBreakerThreshold runs during construction, before any subclass constructor body, so it
     * must return non-null without relying on subclass fields set there.
     */
    public ResourceWrapper() {
        this.window = new SlidingWindow(getThreshold().getBucketSize(), getThreshold().getBucketTimespanMillis());
    }

    public BreakerState getState() {
        // The elapsed time is divided in whole seconds: with a 30 s sleep window, 29.9 s later it
        // stays OPEN and at 30 s it becomes HALF_OPEN.
        if (this.state.get() == BreakerState.OPEN && (System.currentTimeMillis() - this.lastBreakerOpenTime.get()) / 1000 >= getThreshold().getSleepWindowInSeconds()) {
            this.state.compareAndSet(BreakerState.OPEN, BreakerState.HALF_OPEN);
            LOGGER.warn("[HALF_OPEN] resource:{}", getName());
        }
        return this.state.get();
    }

    /**
     * Runs doExecute regardless of state; callers that want to skip an open resource must check
     * getState first.
     */
    @Override
    public Result execute(Param param) {
        Result result = null;
        try {
            // An exception is logged and leaves result null, which is then counted as a failure.
            result = doExecute(param);
        } catch (Exception e) {
            LOGGER.error("doExecute error,param:{}", param, e);
        }
        if (result == null || !result.isGgf5Success()) {
            //失败
            this.window.logFail();
            // Any failure breaks the consecutive-success streak.
            this.continuesSuccessCount.set(0);
            // Both limits must hold; with the defaults, at least 10 requests must be in the window
            // and the fail percentage must exceed 10.
            if (this.state.get() == BreakerState.CLOSE && this.window.getTotalReqCount() >= getThreshold().getRequestVolumeThreshold() && this.window.getFailPercent() > getThreshold().getErrorThresholdPercentage()) {
                open(BreakerState.CLOSE, "[OPEN] resource:{}");
            } else if (this.state.get() == BreakerState.HALF_OPEN) {
                // A single failure in HALF_OPEN reopens the breaker and restarts the sleep window.
                open(BreakerState.HALF_OPEN, "[REOPEN] resource:{}");
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("window:{}", this.window);
            }
            // A failed non-null result is returned unchanged; an exception produces a new failure
            // Result carrying a message.
            return result == null ? Result.fail("doExecute exception") : result;
        } else {
            //成功
            this.window.logSuccess();
            this.continuesSuccessCount.incrementAndGet();
            // The comparison is strict, so with the default of 1, the second consecutive success
            // in HALF_OPEN closes the breaker.
            if (this.state.get() == BreakerState.HALF_OPEN && this.continuesSuccessCount.get() > getThreshold().getContinueSuccessCountToRevert()) {
                this.state.compareAndSet(BreakerState.HALF_OPEN, BreakerState.CLOSE);
                LOGGER.info("[CLOSE] resource:{}", getName());

                // Resetting makes the next HALF_OPEN phase count its streak from zero.
                this.continuesSuccessCount.set(0);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("window:{}", this.window);
            }
            return result;
        }
    }

    /**
     * Only the thread whose change from the given state to OPEN wins restarts the sleep window,
     * logs and calls the breaker callback.
     */
    private void open(BreakerState from, String logFormat) {
        if (this.state.compareAndSet(from, BreakerState.OPEN)) {
            lastBreakerOpenTime.set(System.currentTimeMillis());
            LOGGER.warn(logFormat, getName());

            BreakerCallback breakerCallback = getBreakerCallback();
            if (breakerCallback != null) {
                breakerCallback.onBreakerOpen(this);
            }
        }
    }

    @Override
    public Threshold getThreshold() {
        // This is read on every execute, so volume, percentage, sleep and revert limits can change
        // between calls; a null threshold throws.
        Threshold threshold = getBreakerThreshold();
        if (threshold == null) {
            throw new InvalidParameterException("threshold can't be null");
        }
        return threshold;
    }

    public abstract Threshold getBreakerThreshold();

    public abstract Result doExecute(Param param);

    /**
     * Forces the state without compare-and-set or callback; only OPEN restarts the sleep window,
     * and the success streak is left as it is.
     */
    public void changeBreakerState(BreakerState targetState) {
        if (targetState == null) {
            throw new InvalidParameterException("targetState can't be null");
        }
        this.state.set(targetState);
        if (BreakerState.OPEN.equals(targetState)) {
            lastBreakerOpenTime.set(System.currentTimeMillis());
            LOGGER.warn("[OPEN] resource:{}", getName());
        }
    }


}
