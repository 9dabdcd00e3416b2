package com.garnovel.common.retry;

/**
 * Set by Retrier on the calling thread just before it invokes the target method, so the target
 * can tell a retry from the first call: retriedTimes is 0 for the immediate run of Retrier.run
 * and 1, 2, ... for the attempts read back from the queue; retriedMilliSeconds is the time since
 * the task was created (0 for the immediate run); retryMeta is the task itself. The values stay
 * on the thread after the call.
 */
public class RetryContext {
  public static final ThreadLocal<Integer> retriedTimes = new ThreadLocal<>();
  public static final ThreadLocal<Long> retriedMilliSeconds = new ThreadLocal<>();
  public static final ThreadLocal<RetryTask> retryMeta = new ThreadLocal<>();
}
