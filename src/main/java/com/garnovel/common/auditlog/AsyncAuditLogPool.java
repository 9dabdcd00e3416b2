/*
 * Writes audit log lines on a background thread pool so that callers do not block on logging, and
 * reports how that pool is doing. The static asyncLog methods pass each message to the shared
 * instance, whose write methods queue a task. On a worker thread, that task logs the line, mirrors
 * it to the extra JSON log and may report it. Tasks that the pool rejects are counted, and tasks
 * that waited too long are dropped. dump turns the count into metrics and an alarm, and
 * healthCheck reports the count from the last dump.
 */
package com.garnovel.common.auditlog;

import com.garnovel.common.envconfig.EnvGlobal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import krpc.common.AlwaysCallerRunsPolicy;
import krpc.common.NamedThreadFactory;
import krpc.common.ProfileInfo;
import krpc.common.StressContext;
import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.bootstrap.spring.ReportDataUtils;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;
import krpc.rpc.monitor.DefaultMonitorService;
import krpc.rpc.util.IpUtils;
import krpc.trace.Trace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncAuditLogPool implements DumpPlugin, HealthPlugin {
  private static final Logger log = LoggerFactory.getLogger(AsyncAuditLogPool.class);

  /**
   * Used both as the alarm id in dump and as the HealthStatus id in healthCheck.
   */
  String alarmId = EnvGlobal.globalServiceId + "943";
  /**
   * Set by init and cleared by close. The static entry points read it once into a local, so calls
   * made before init or after close are silently dropped.
   */
  private static AsyncAuditLogPool instance;

  private ThreadPoolExecutor asycAuditLogPool;

  /**
   * always prefer {@link #asyncLog(Logger, String, boolean)}
   */
  @Deprecated
  public static void asyncLog(final org.slf4j.Logger logger, String s) {
    AsyncAuditLogPool p = instance;
    if (p == null) {
      return;
    }
    p.write(logger, s, false);
  }

  public static void asyncLog(final org.slf4j.Logger logger, String s, boolean isServer) {
    AsyncAuditLogPool p = instance;
    if (p == null) {
      return;
    }
    p.write(logger, s, isServer);
  }

  /**
   * Takes the stress and id flags from the caller instead of reading them from Trace.
   */
  public static void asyncLog(final org.slf4j.Logger logger, String s, boolean isServer, boolean isStress, boolean hasAtpId) {
    AsyncAuditLogPool p = instance;
    if (p == null) {
      return;
    }
    p.write(logger, s, isServer, isStress, hasAtpId);
  }

  public AsyncAuditLogPool() {
    init();
  }

  public void init() {
    // The pool keeps one thread and a queue of queueSize, which is 10000 because field
    // initializers run before the constructor calls init. It only grows toward 4 threads once that
    // queue is full, and the extra threads idle out after 60 seconds.
    ThreadFactory asycAuditLogThreadFactory = new NamedThreadFactory("envconfig_auditlog");
    //使用callerRuns策略, 用于检测队列已满
    asycAuditLogPool = new ThreadPoolExecutor(1, 4, 60L,
        TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queueSize), asycAuditLogThreadFactory,
        AlwaysCallerRunsPolicy.instance);
    asycAuditLogPool.prestartAllCoreThreads();//prestart the threads, use the first one to detect callerRuns
    log.info("asyncAuditLogPool inited");
    // Published only after the pool exists and its core thread is started.
    instance = this;
  }

  public void close() {
    // Cleared first so that new static calls stop submitting, while shutdown still lets already
    // queued tasks run.
    instance = null;
    asycAuditLogPool.shutdown();
    log.info("asyncAuditLogPool closed");
    asycAuditLogPool = null;
  }

  private int queueSize = 10000;
  /**
   * In milliseconds, compared against microseconds times 1000, so by default a task that waited 1
   * second or more is skipped.
   */
  private int timeout = 1000;

  public void write(final org.slf4j.Logger logger, String s, boolean isServer, boolean isStress, boolean hasAtpId) {
    final ThreadPoolExecutor pool = asycAuditLogPool;
    if (pool == null) {
      return;
    }
    // Submit time in microseconds, used later to measure how long the task waited in the queue.
    final long t1 = System.nanoTime() / 1000;
    final long callerThreadId = Thread.currentThread().getId();
    pool.execute(new Runnable() {
      @Override
      public void run() {
        long threadId = Thread.currentThread().getId();
        // A run on the submitting thread is taken as a sign that the pool could not accept the
        // task, so the message is not written and is counted as lost.
        if (threadId == callerThreadId) {
          if (!pool.isShutdown()) {//防止在关闭时累加误报
            queueFullErrorCount.incrementAndGet();
          }
          return;//类似但不完全是callerRun
        }
        // For example, a task queued at 5,000,000 µs that starts at 6,200,000 µs waited 1,200,000
        // µs, which is at least the 1,000,000 µs limit, so it is dropped without being counted.
        long ts = System.nanoTime() / 1000 - t1;
        poolLastWaitMicros = ts;
        if (ts >= timeout * 1000) {
          return;//放弃
        }
        //模拟用户流量逻辑
        StressContext.setFlag(isStress, hasAtpId);
        // The stress flags are set on the worker thread first, so this call runs with the caller's
        // flags.
        logger.info(s);

        DefaultMonitorService.extraJsonLog.extraJsonLog(s, isServer, isStress, hasAtpId);

        // Reports only when the profile asks for it and the request carries an id; the suffix
        // marks the line as server or client.
        if (ProfileInfo.needReportAtpLog() && hasAtpId) {
          ReportDataUtils.reportData(1000, s + "^logType:" + (isServer ? "server" : "client"));
        }
      }
    });
  }

  public void write(final org.slf4j.Logger logger, String s, boolean isServer) {
    final ThreadPoolExecutor pool = asycAuditLogPool;
    if (pool == null) {
      return;
    }
    // Read on the calling thread before the handoff, so the values come from the caller's trace
    // and not from the worker's.
    final boolean isStress = Trace.isStress();
    final boolean hasAtpId = Trace.hasAtpId();
    final long t1 = System.nanoTime() / 1000;
    final long callerThreadId = Thread.currentThread().getId();
    pool.execute(new Runnable() {
      @Override
      public void run() {
        long threadId = Thread.currentThread().getId();
        if (threadId == callerThreadId) {
          if (!pool.isShutdown()) {//防止在关闭时累加误报
            queueFullErrorCount.incrementAndGet();
          }
          return;//类似但不完全是callerRun
        }
        long ts = System.nanoTime() / 1000 - t1;
        poolLastWaitMicros = ts;
        if (ts >= timeout * 1000) {
          return;//放弃
        }
        //模拟用户流量逻辑
        StressContext.setFlag(isStress, hasAtpId);
        logger.info(s);

        DefaultMonitorService.extraJsonLog.extraJsonLog(s, isServer, isStress, hasAtpId);

        if (ProfileInfo.needReportAtpLog() && hasAtpId) {
          ReportDataUtils.reportData(1000, s + "^logType:" + (isServer ? "server" : "client"));
        }
      }
    });
  }

  /**
   * Collects rejections between dumps; the ForHealth counter holds the total from the most recent
   * dump.
   */
  AtomicInteger queueFullErrorCount = new AtomicInteger();
  AtomicInteger queueFullErrorCountForHealth = new AtomicInteger();
  /**
   * Written by worker threads and read by dump, hence volatile.
   */
  volatile long poolLastWaitMicros = 0;

  static String queueFullPrompt = "envconfig_auditlog_pool queue is full";

  @Override
  public void dump(Map<String, Object> map) {
    // Reads and resets the count in one step, so each rejection is reported once. For example, 5
    // rejections since the last dump give one alarm saying 5 messages were lost, and the counter
    // starts again from 0.
    int n = queueFullErrorCount.getAndSet(0);
    queueFullErrorCountForHealth.set(n);
    if (n > 0) {
      map.put("envconfig_auditlog_pool.queueFullErrorCount", n);
      log.error(queueFullPrompt + ", messages lost:" + n);
      krpc.rpc.bootstrap.spring.AlarmUtils.alarm(alarmId, queueFullPrompt, "envconfig_auditlog_pool", krpc.rpc.util.IpUtils.localIp());
    }
    map.put("envconfig_auditlog_pool.poolSize", asycAuditLogPool.getPoolSize());
    map.put("envconfig_auditlog_pool.activeCount", asycAuditLogPool.getActiveCount());
    map.put("envconfig_auditlog_pool.queueSize", queueSize);
    map.put("envconfig_auditlog_pool.waitingInQueue", asycAuditLogPool.getQueue().size());
    map.put("envconfig_auditlog_pool.lastWaitMicros", poolLastWaitMicros);
  }

  @Override
  public void healthCheck(List<HealthStatus> list) {
    // Stays unhealthy until a later dump finds no new rejections.
    int n = queueFullErrorCountForHealth.get();
    if (n > 0) {
      HealthStatus healthStatus = new HealthStatus(alarmId, false, queueFullPrompt, "envconfig_auditlog_pool", krpc.rpc.util.IpUtils.localIp());
      list.add(healthStatus);
    }
  }
}
