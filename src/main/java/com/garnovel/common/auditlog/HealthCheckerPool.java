/*
 * Runs delayed one-off tasks on a single named scheduler thread, so tasks never run at the same
 * time. init must come before addTask or close.
 */
package com.garnovel.common.auditlog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import krpc.common.NamedThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthCheckerPool {
  private static Logger log = LoggerFactory.getLogger(HealthCheckerPool.class);

  private ScheduledExecutorService executor;

  public void init() {
    ThreadFactory threadFactory = new NamedThreadFactory("envconfig_healthchecker");
    executor = Executors.newSingleThreadScheduledExecutor(threadFactory);
    log.info("healthCheckerPool inited");
  }

  public void close() {
    executor.shutdown();
    log.info("healthCheckerPool closed");
  }

  public void addTask(Runnable runnable, int seconds) {
    // Runs the task once after the delay; it is not repeated.
    executor.schedule(runnable, seconds, TimeUnit.SECONDS);
  }
}
