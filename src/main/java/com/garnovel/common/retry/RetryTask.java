package com.garnovel.common.retry;

/**
 * One call to retry: Retrier invokes beanName.methodName(data...) until it returns 0 or a code
 * that cannot recover. It is stored in the retry queue as JSON (krpc Json) and read back with the
 * no-arg constructor and the public fields.
 */
public class RetryTask {
  public String beanName;
  public String methodName;
  /**
   * The method arguments in order; Retrier checks their classes against the parameter types.
   */
  public Object[] data;
  /**
   * -1 means the retrier's default; 0 or less retries without limit.
   */
  public int maxTimes = -1;
  /**
   * waitSeconds[0] is the wait before the first retry and waitSeconds[i] the wait after attempt
   * i, the last entry repeating. null means the retrier's default.
   */
  public int[] waitSeconds;
  /**
   * Optional; Retrier keeps one queue per beanName_methodName, or beanName_methodName_queueName
   * when this is set.
   */
  public String queueName;
  /**
   * Creation time in milliseconds; the first wait counts from here.
   */
  public long timestamp;

  public RetryTask() {
  }

  public RetryTask(String beanName, String methodName, Object... data) {
    this.beanName = beanName;
    this.methodName = methodName;
    this.data = data;
    this.timestamp = System.currentTimeMillis();
  }

  public RetryTask setMaxTimes(int maxTimes) {
    this.maxTimes = maxTimes;
    return this;
  }

  /**
   * Takes one wait for every attempt (setWaitSeconds(15)) or the list (setWaitSeconds(array)).
   * One varargs method rather than two overloads, so JSON reads the array back through it.
   */
  public RetryTask setWaitSeconds(int... waitSeconds) {
    this.waitSeconds = waitSeconds;
    return this;
  }

  public String getQueueName() {
    return queueName;
  }

  public void setQueueName(String queueName) {
    this.queueName = queueName;
  }
}
