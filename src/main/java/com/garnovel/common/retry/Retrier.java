/*
 * Stores method calls on disk-backed queues and replays them by reflection against Spring beans
 * until the method returns a code that ends retrying. A caller hands a RetryTask to run or submit.
 * The task gets its defaults, is checked against the target method's signature, may be invoked
 * once at once, and is then written as JSON to a queue named from bean, method and optional queue
 * name, with a worker started the first time that queue is seen. Workers read each queue in order,
 * rebuild protobuf messages and beans from maps, wait by the task's waitSeconds schedule and
 * commit an entry only once it is finished. init must run before any submission, and
 * afterSpringStarted resumes queues already on disk; dump and healthCheck report disk errors and
 * lasting backlog.
 */
package com.garnovel.common.retry;

import com.google.protobuf.Message;
import com.garnovel.common.envconfig.EnvGlobal;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import krpc.common.Json;
import krpc.common.NamedThreadFactory;
import krpc.common.RetCodes;
import krpc.persistqueue.PersistQueue;
import krpc.persistqueue.impl.PersistQueueManagerImpl;
import krpc.rpc.bootstrap.RpcApp;
import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.bootstrap.spring.SpringBootstrap;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HasRetryData;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;
import krpc.rpc.core.ReflectionUtils;
import krpc.rpc.monitor.SelfCheckHttpServer;
import krpc.rpc.util.IpUtils;
import krpc.rpc.util.MapToMessage;
import krpc.rpc.util.MessageToMap;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * 支持对接混合协议, protobuf+java bean对象:
 * 方法参数可以是基本类型,如int/long/double/boolean/byte/short/String,支持混用,但是不支持泛型,比如参数类型为Object是不支持的
 */
public class Retrier implements HasRetryData, BeanFactoryAware, ApplicationListener<ApplicationEvent>, DumpPlugin, HealthPlugin {
  private static final Logger log = LoggerFactory.getLogger(Retrier.class);
  /**
   * Alarm ids add a fixed suffix to the global service id; this one is for disk IO errors and the
   * next for pending retry data.
   */
  private static final String ioAlarmId = EnvGlobal.globalServiceId + "944";
  private static final String retryDataAlarmId = EnvGlobal.globalServiceId + "942";
  private String beanName;
  private String methodName;
  /**
   * Copied into tasks whose maxTimes is -1; 0 means unlimited, because retryTask turns any value
   * of 0 or less into Integer.MAX_VALUE.
   */
  private int maxTimes = 0;
  /**
   * Default wait schedule: index 0 is the first delay counted from the task timestamp, index i the
   * pause after attempt i, and the last value repeats.
   */
  private int[] waitSeconds = {1};
  private String dataDir;
  private BeanFactory beanFactory;
  NamedThreadFactory threadFactory = new NamedThreadFactory("saic_common_retrier");
  /**
   * Value "0" marks a queue found on disk by init with no worker yet; "1" marks a queue whose
   * worker has been started, so no second worker is launched for it.
   */
  ConcurrentHashMap<String, String> queueNameMap = new ConcurrentHashMap<>();
  private String retryQueueDir;
  private PersistQueueManagerImpl persistQueueManager;
  ExecutorService executor;
  AtomicBoolean shutdownFlag = new AtomicBoolean();
  /**
   * Counts IO errors since the last dump; dump moves the count into ioErrorCountForHealth so
   * healthCheck sees the last interval.
   */
  AtomicInteger ioErrorCount = new AtomicInteger(0);
  AtomicInteger ioErrorCountForHealth = new AtomicInteger(0);
  AtomicBoolean retryAlarmForHealth = new AtomicBoolean(false);
  @Value("${envconfig.retrier.errorTimeToAlarm:150}")
  int errorTimeToAlarm = 150;
  @Value("${envconfig.retrier.retrySizeToAlarm:1}")
  int retrySizeToAlarm = 1;
  /**
   * 0 means no backlog at the last dump; otherwise the time of the first dump in the current run
   * of dumps that saw a backlog.
   */
  volatile long lastErrorTime = 0;

  /**
   * Example with errorTimeToAlarm 150: the backlog first seen at time T alarms from the first dump
   * at or after T + 150000 ms.
   */
  boolean needAlarm() {
    if (lastErrorTime == 0) {
      return false;
    }
    long now = System.currentTimeMillis();
    return now - lastErrorTime >= errorTimeToAlarm * 1000;
  }

  void updateLastErrorTime() {
    // Only the first dump of a backlog run sets the time, so later dumps measure from the start of
    // the run.
    if (lastErrorTime == 0) {
      lastErrorTime = System.currentTimeMillis();
    }
  }

  /**
   * Creates the worker pool and the queue manager under dataDir/retrier, and registers each
   * existing queue as "0" so afterSpringStarted starts its worker.
   */
  public void init() {
    if (isEmpty(dataDir)) {
      throw new RuntimeException("data dir is not valid");
    }
    retryQueueDir = dataDir + "/retrier";
    executor = Executors.newCachedThreadPool(threadFactory);
    persistQueueManager = new PersistQueueManagerImpl();
    persistQueueManager.setDataDir(retryQueueDir);
    persistQueueManager.setCacheSize(20);
    try {
      persistQueueManager.init();
    } catch (IOException e) {
      log.error("persistQueueManager cannot be started, reason = " + e.getMessage());
      // halt ends the JVM at once without running shutdown hooks; the return is not reached in
      // practice.
      Runtime.getRuntime().halt(-1);
      return;
    }
    List<String> queueNames = persistQueueManager.getQueueNames();
    for (String queueName : queueNames) {
      queueNameMap.put(queueName, "0");
    }
  }

  public void close() {
    // The flag is set before the executor shuts down so running workers stop after their current
    // task. shutdownNow also interrupts them so sleeping or waiting workers wake up.
    shutdownFlag.set(true);
    executor.shutdownNow();
    if (persistQueueManager != null) {
      persistQueueManager.close();
      persistQueueManager = null;
    }
  }

  @Override
  public void onApplicationEvent(ApplicationEvent event) {
    if (event instanceof ContextRefreshedEvent) {
      afterSpringStarted();
    }
  }

  /**
   * The worker calls retryQueue again and again; when a pass returns without shutdown, such as
   * after an IO error or an interrupted task, it pauses 30 seconds first.
   */
  void startRetry(final String queueName) {
    queueNameMap.put(queueName, "1");
    //使用线程池管理线程是一个比较好的的方式，线程池管理线程，提交任务到线程池
    executor.execute(() -> {
      while (true) {
        try {
          retryQueue(queueName);
          if (shutdownFlag.get()) {
            break;
          }
        } catch (Exception e) {
          log.error("retryQueue exception, queueName=" + queueName, e);
        }
        // sleep returns true when interrupted, and shutdownNow interrupts workers, so an
        // interrupted pause ends the loop too.
        if (shutdownFlag.get() || sleep(30)) {
          break;
        }
      }
      log.info("retryQueue exited, queueName=" + queueName);
    });
  }

  /**
   * Bean and method are resolved once per pass from the queue name; if either cannot be found,
   * entries are still read and committed, so they are dropped without being run.
   */
  void retryQueue(String queueName) throws Exception {
    QueueNameInfo info = splitQueueName(queueName);
    if (info == null) {
      log.error("queueName is not valid, queueName=" + queueName);
    }
    Object bean = null;
    Method method = null;
    if (info != null) {
      try {
        bean = beanFactory.getBean(info.beanName);
        method = findMethod(bean, info.methodName);
        if (method != null) {
          method.setAccessible(true);
        }
      } catch (Exception e) {
        log.error("queueName is not valid, queueName=" + queueName);
      }
    }
    try {
      PersistQueue queue = persistQueueManager.getQueue(queueName);
      while (true) {
        long idx = queue.get();
        if (bean == null || method == null) {
          queue.commit(idx);
          continue;
        }
        String json = queue.getString(idx);
        if (isEmpty(json)) {
          queue.commit(idx);
          continue;
        }
        // Blank entries and JSON that yields no task are committed and skipped.
        RetryTask task = (RetryTask) Json.toObject(json, RetryTask.class);
        if (task == null) {
          queue.commit(idx);
          continue;
        }
        boolean ok = retryTask(bean, method, task);
        // retryTask returns false only on shutdown or interrupt; the entry stays uncommitted and
        // is read again by the next pass or the next start.
        if (!ok) {
          break;
        }
        // Committing only after a task is finished keeps queue order: a later entry never runs
        // before an earlier one is done or given up.
        queue.commit(idx);
        if (shutdownFlag.get()) {
          break;
        }
      }
    } catch (InterruptedException e) {
      //ignore
    } catch (IOException e) {
      // Counted for dump; the worker loop pauses 30 seconds and reads the queue again.
      ioErrorCount.incrementAndGet();
      log.error("queue read io exception, queueName=" + queueName + ",e=" + e.getMessage());
    }
  }

  /**
   * Returns true when the entry may be committed (success, a code that cannot recover, arguments
   * refused, conversion failure or attempts used up) and false when shutdown or an interrupt
   * stopped it.
   */
  boolean retryTask(Object bean, Method method, RetryTask task) {
    try {
      // A failure here, such as an unknown class name, is logged and the entry dropped by
      // returning true.
      mapToPbMessage(task); //pb message recover
      // JSON gives small whole numbers back as Integer; a Long, Byte or Short parameter needs its
      // own type again.
      Class[] paramTypes = method.getParameterTypes();
      for (int i = 0; i < task.data.length && i < paramTypes.length; i++) {
        // Example: for a long parameter the stored 5 comes back as Integer 5 and is replaced by
        // 5L; only Integer values are converted.
        if (task.data[i] instanceof Integer && convertClsName(paramTypes[i].getName()).equals("java.lang.Long")) {
          task.data[i] = ((Integer) task.data[i]).longValue();
        }
        if (task.data[i] instanceof Integer && convertClsName(paramTypes[i].getName()).equals("java.lang.Byte")) {
          task.data[i] = ((Integer) task.data[i]).byteValue();
        }
        if (task.data[i] instanceof Integer && convertClsName(paramTypes[i].getName()).equals("java.lang.Short")) {
          task.data[i] = ((Integer) task.data[i]).shortValue();
        }
      }
    } catch (Exception e) {
      log.error("retry exception", e);
      return true;
    }
    int maxTimes = task.maxTimes;
    if (maxTimes <= 0) {
      maxTimes = Integer.MAX_VALUE;
    }
    //处理第一次等待
    long now = System.currentTimeMillis();
    long receivedTs = task.timestamp;
    // Example: waitSeconds[0] = 10 and the task timestamp 4 s ago gives diff = 10000 - 4000 = 6000
    // ms of sleep; 12 s ago gives a negative diff and no sleep.
    long diff = task.waitSeconds[0] * 1000 - (now - receivedTs);
    if (diff > 0) {
      boolean interrupted = sleepMillis((int) diff);
      if (interrupted) {
        return false;
      }
    }

    //重试开始
    for (int i = 1; i <= maxTimes; i++) {// 执行这次任务的重试
      // Checked before each attempt so shutdown leaves the entry uncommitted.
      if (shutdownFlag.get()) {//关闭条件
        return false;
      }
      // Each attempt gets its own trace context marked as a retry.
      TraceContext tc = Trace.newContext(); // 初始化日志
      tc.setVar("isRetry", "1");
      // The invoked method can read the attempt number, the milliseconds since the task timestamp
      // and the task itself from RetryContext.
      RetryContext.retriedTimes.set(i);
      RetryContext.retriedMilliSeconds.set(System.currentTimeMillis() - receivedTs);
      RetryContext.retryMeta.set(task);
      try {
        Object retObj = method.invoke(bean, task.data);
        // A null return fails to unbox with a NullPointerException, which the generic catch logs,
        // so the attempt counts as failed.
        int ret = (Integer) retObj;
        if (isDone(ret)) {
          return true;
        }
      } catch (IllegalArgumentException e) {
        log.error("retry IllegalArgumentException exception， " + task.beanName + "." + task.methodName);
        return true; // 参数不合法，不再重试
      } catch (Exception e) {
        log.error("retry exception", e);
      }
      // Example with waitSeconds {1, 5, 30}: pause 5 s after attempt 1, then 30 s after attempt 2
      // and every later attempt.
      int seconds = i >= task.waitSeconds.length ? task.waitSeconds[task.waitSeconds.length - 1] : task.waitSeconds[i];//获取下次重试的间隔
      boolean interrupted = sleep(seconds);
      if (interrupted) {
        return false;
      }
    }
    // All attempts failed; returning true commits and drops the entry.
    log.error("retry maxTimes exceeded, " + task.beanName + "." + task.methodName + ", queueName=" + task.queueName + ", maxTimes=" + maxTimes);
    return true;
  }


  /**
   * A single attempt on the caller's thread with attempt number 0; true means nothing needs
   * queuing, false means submitInternal persists the task.
   */
  private boolean runNow(RetryTask task) {
    Object bean = null;
    Method method = null;
    String queueName = genQueueName(task);
    try {
      bean = beanFactory.getBean(task.beanName);
      if (bean != null) {
        method = findMethod(bean, task.methodName);
        if (method != null) {
          method.setAccessible(true);
        }
      }
    } catch (Exception e) {
      log.error("queueName is not valid, queueName=" + queueName);
      // A failed bean lookup counts as finished, so the task is not queued.
      return true;
    }

    // retry context
    RetryContext.retriedTimes.set(0);
    RetryContext.retriedMilliSeconds.set(0L);
    RetryContext.retryMeta.set(task);
    try {
      Object retObj = method.invoke(bean, task.data);
      int ret = (Integer) retObj;
      if (isDone(ret)) {
        return true;
      } else {
        return false;
      }
    } catch (IllegalArgumentException e) {
      log.error("retry IllegalArgumentException exception， " + task.beanName + "." + task.methodName);
      return true; // 参数不合法，不再重试
    } catch (Exception e) {
      log.error("retry exception", e);
    }
    return false;
  }

  /**
   * Any code that RetCodes.canRecover accepts keeps the task retrying.
   */
  public boolean isDone(int retCode) {
    if (retCode == 0) {
      //成功
      return true;
    }
    if (!RetCodes.canRecover(retCode)) {//如果是表示非网络问题的异常，不再重试
      return true;
    }
    return false;
  }

  /**
   * 立即执行，失败再submit
   */
  public boolean run(RetryTask task) {
    return submitInternal(task, true);
  }

  /**
   * Queues without trying first; returns false only when writing to disk failed, and throws for
   * invalid tasks.
   */
  public boolean submit(RetryTask task) {
    return submitInternal(task, false);
  }

  /**
   * Order matters: names and defaults are filled in before checkValid uses them, and the task is
   * only queued after validation and the optional immediate run.
   */
  private boolean submitInternal(RetryTask task, boolean runNow) {
    if (isEmpty(task.beanName)) {
      if (!isEmpty(beanName)) {
        task.beanName = beanName;
      }
      if (isEmpty(task.beanName)) {
        throw new RuntimeException("beanName cannot be empty");
      }
    }
    if (isEmpty(task.methodName)) {
      if (!isEmpty(methodName)) {
        task.methodName = methodName;
      }
      if (isEmpty(task.methodName)) {
        throw new RuntimeException("methodName cannot be empty");
      }
    }

    checkValid(task);

    // An empty array passes checkValid only for a method without parameters, and is refused here.
    if (task.data == null || task.data.length == 0) {
      throw new RuntimeException("data cannot be empty");
    }
    // -1 means take the Retrier default; a negative default becomes 0, unlimited.
    if (task.maxTimes == -1) {
      task.maxTimes = maxTimes;
      if (task.maxTimes < 0) {
        task.maxTimes = 0;//默认无限重试
      }
    }
    if (task.waitSeconds == null) {
      // The task shares the Retrier's array rather than a copy.
      task.waitSeconds = waitSeconds;
      if (task.waitSeconds == null || task.waitSeconds.length < 1) {
        throw new RuntimeException("waitSeconds cannot be empty");
      }
    }
    if (runNow) {
      if (runNow(task)) {// false 表示本地失败立即->入库重试
        return true;
      }
    }
    if (Trace.isStress()) {
      return true;//压测模式下直接返回,不入库,不重试
    }
    String queueName = genQueueName(task);
    boolean ok = persistTask(queueName, task);
    if (!ok) {
      return false;
    }
    // containsKey skips the common case cheaply; putIfAbsent lets only one of several concurrent
    // submitters start the worker, and a "0" entry leaves the start to afterSpringStarted.
    if (!queueNameMap.containsKey(queueName)) {
      String old = queueNameMap.putIfAbsent(queueName, "1");
      if (old == null) {
        startRetry(queueName);
      }
    }
    return true;
  }

  /**
   * Rewrites task.data in place so protobuf messages and beans become maps tagged with their
   * class, then writes the JSON; IO failure is counted and reported as false.
   */
  boolean persistTask(String queueName, RetryTask task) {
    pbMessageToMap(task);
    String json = Json.toJson(task);
    try {
      PersistQueue queue = persistQueueManager.getQueue(queueName);
      queue.put(json);
      return true; // 返回入库成功
    } catch (IOException e) {
      ioErrorCount.incrementAndGet();
      log.error("cannot persist retrytask, queueName={}", queueName);
      return false;
    }
  }

  @Override
  public boolean hasRetryData() {
    List<String> names = persistQueueManager.getQueueNames();
    for (String name : names) {
      try {
        PersistQueue q = persistQueueManager.getQueue(name);
        if (q.empty()) {
          continue;//ignore
        }
        return true;
      } catch (Exception e) {
        //ignore
      }
    }
    return false;
  }

  static class QueueNameInfo {
    String beanName;
    String methodName;
    String queueName;
  }

  /**
   * Example: "orderSvc_notify_vip" gives bean orderSvc, method notify and queue vip;
   * "orderSvc_notify" gives no queue; a name without "_" gives null. Names from genQueueName parse
   * back as intended only when bean and method names contain no underscore.
   */
  QueueNameInfo splitQueueName(String queueName) {
    int p = queueName.indexOf("_");
    if (p < 0) {
      return null;
    }
    int p2 = queueName.indexOf("_", p + 1);
    QueueNameInfo info = new QueueNameInfo();
    if (p2 < 0) {
      info.beanName = queueName.substring(0, p);
      info.methodName = queueName.substring(p + 1);
    } else {
      info.beanName = queueName.substring(0, p);
      info.methodName = queueName.substring(p + 1, p2);
      info.queueName = queueName.substring(p2 + 1);
    }
    return info;
  }

  String genQueueName(RetryTask task) {
    String queueName = task.beanName + "_" + task.methodName;
    if (task.getQueueName() != null) {
      queueName += "_" + task.getQueueName();
    }
    return queueName;
  }

  /**
   * Throws RuntimeException unless the bean exists, exactly one declared method has the name,
   * argument count matches, each non-null argument's runtime class name equals the parameter's
   * (primitives as wrappers, so subclasses are refused) and the return type is int or Integer.
   */
  void checkValid(RetryTask task) {
    Object bean = null;
    try {
      bean = beanFactory.getBean(task.beanName);
    } catch (Exception e) {
      throw new RuntimeException("bean not found, beanName=" + task.beanName);
    }

    Method found = findMethod(bean, task.methodName);
    if (found == null) {
      throw new RuntimeException("method not found, methodName=" + task.beanName + "." + task.methodName);
    }

    Class[] paramTypes = found.getParameterTypes();
    if (paramTypes.length != task.data.length) {
      throw new RuntimeException("parameter types are not valid");
    }
    for (int i = 0; i < task.data.length; ++i) {
      if (task.data[i] == null && !paramTypes[i].isPrimitive()) {
        continue;
      }
      String name1 = convertClsName(paramTypes[i].getName());
      String name2 = task.data[i].getClass().getName();
      if (!name1.equals(name2)) {
        throw new RuntimeException("task data type does not match");
      }
    }

    // void and any other return type are refused because retry results are read as an Integer
    // code.
    Class retType = found.getReturnType();
    if (retType != null &&
        convertClsName(retType.getName()).equals("java.lang.Integer")) {
    } else {
      throw new RuntimeException("task return type is not int");
    }
  }

  /**
   * Values of the listed types are stored in JSON as they are; anything else is serialized as a
   * bean map.
   */
  boolean isBean(Object o) {
    switch (o.getClass().getName()) {
      case "java.lang.Integer":
      case "java.lang.Long":
      case "java.lang.Double":
      case "java.lang.Boolean":
      case "java.lang.Byte":
      case "java.lang.Short":
      case "java.lang.String":
        return false;
      default:
        return true;
    }
  }

  /**
   * Maps the six supported primitive names to wrapper names so they compare with the runtime class
   * of boxed arguments; other names pass through unchanged.
   */
  String convertClsName(String name) {
    switch (name) {
      case "int":
        return "java.lang.Integer";
      case "long":
        return "java.lang.Long";
      case "double":
        return "java.lang.Double";
      case "boolean":
        return "java.lang.Boolean";
      case "byte":
        return "java.lang.Byte";
      case "short":
        return "java.lang.Short";
      default:
        return name;
    }
  }

  /**
   * Looks only at methods declared on the bean's own runtime class, not inherited ones; two
   * methods with the same name throw, and none gives null.
   */
  Method findMethod(Object bean, String methodName) {
    Method found = null;
    Method[] ms = bean.getClass().getDeclaredMethods();
    for (Method m : ms) {
      if (m.getName().equals(methodName)) {
        if (found != null) {
          throw new RuntimeException("methodName must be unique, beanName=" + bean.getClass().getName() + ", methodName=" + methodName);
        }
        found = m;
      }
    }
    return found;
  }

  /**
   * Builds a new array, leaving the caller's original array untouched while task.data is replaced.
   */
  void pbMessageToMap(RetryTask task) {
    Object[] oldData = task.data;
    task.data = new Object[oldData.length];
    for (int i = 0; i < oldData.length; ++i) {
      Object o = oldData[i];
      if (o instanceof Message) {
        Map<String, Object> map = new HashMap<>();
        MessageToMap.parseMessage((Message) o, map);
        // The class tag shares the map with the fields, so a field named pbMessageCls or beanCls
        // would be read back as the tag.
        map.put("pbMessageCls", o.getClass().getName());
        task.data[i] = map;
      } else if (o != null && isBean(o)) {
        String json = Json.toJson(o);
        Map<String, Object> map = Json.toMap(json);
        map.put("beanCls", o.getClass().getName());
        task.data[i] = map;
      } else {
        task.data[i] = o;
      }
    }
  }

  /**
   * Reverses pbMessageToMap after JSON reading: tagged maps become protobuf messages or beans
   * again and all other values are kept.
   */
  void mapToPbMessage(RetryTask task) {
    Object[] oldData = task.data;
    task.data = new Object[oldData.length];
    for (int i = 0; i < oldData.length; ++i) {//遍历参数
      Object o = oldData[i];
      if (o instanceof Map) {
        Map<String, Object> map = (Map) o;
        // Both tags are removed before rebuilding so they do not become fields.
        String pbMessageCls = (String) map.remove("pbMessageCls");
        String beanCls = (String) map.remove("beanCls");
        if (pbMessageCls != null) {
          Class cls = null;
          try {
            cls = Class.forName(pbMessageCls);
          } catch (Exception e) {
            throw new RuntimeException("invalid pbMessageCls, map=" + map, e);
          }
          Message.Builder b = ReflectionUtils.generateBuilder(cls);
          Object message = MapToMessage.toMessage(b, map);
          task.data[i] = message;
        } else if (beanCls != null) {
          Class cls = null;
          try {
            cls = Class.forName(beanCls);
          } catch (Exception e) {
            throw new RuntimeException("invalid beanCls, map=" + map, e);
          }
          String json = Json.toJson(map);
          Object bean = Json.toRawObject(json, cls);
          task.data[i] = bean;
        }
      } else {
        task.data[i] = o;
      }
    }
  }

  public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
    this.beanFactory = beanFactory;
  }

  /**
   * Catching InterruptedException clears the thread's interrupt flag, so the returned true is the
   * only sign of the interrupt.
   */
  boolean sleep(int seconds) {
    try {
      Thread.sleep(seconds * 1000);
    } catch (InterruptedException e) {
      return true;
    }
    return false;
  }

  boolean sleepMillis(int milliSeconds) {
    try {
      Thread.sleep(milliSeconds);
    } catch (InterruptedException e) {
      return true;
    }
    return false;
  }

  boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /**
   * putIfAbsent covers queues created after init, and replace covers those init marked "0"; both
   * fail when a worker already runs, so a repeated refresh event starts no duplicates.
   */
  public void afterSpringStarted() {
    List<String> queueNames = persistQueueManager.getQueueNames();
    for (String queueName : queueNames) {
      if (queueNameMap.putIfAbsent(queueName, "1") == null || queueNameMap.replace(queueName, "0", "1")) {
        startRetry(queueName);
      }
    }
    initHasRetrydata();
    log.info("retrier started");
  }

  /**
   * Registers with the self-check server when the app and server exist, which lets it ask
   * hasRetryData.
   */
  void initHasRetrydata() {
    RpcApp rpcApp = SpringBootstrap.instance.getRpcApp();
    if (rpcApp == null) {
      return;
    }
    SelfCheckHttpServer server = rpcApp.getSelfCheckHttpServer();
    if (server == null) {
      return;
    }
    server.addRetrier(this);
  }

  @Override
  public int dumpSize(Map<String, Object> metrics) {
    int count = 0;
    List<String> names = persistQueueManager.getQueueNames();
    for (String name : names) {
      try {
        PersistQueue q = persistQueueManager.getQueue(name);
        int size = q.size();
        if (size > 0) {
          metrics.put("envconfig.retrier[" + name + "].waiting", size);
        }
        count += size;
      } catch (Exception e) {
        //ignore
      }
    }
    return count;
  }

  @Override
  public void dump(Map<String, Object> metrics) {
    // getAndSet(0) makes each dump report only the errors since the previous one.
    int n = ioErrorCount.getAndSet(0);
    ioErrorCountForHealth.set(n);
    if (n > 0) {
      metrics.put("envconfig.retrier.curErrorCount", n);
      AlarmUtils.alarm(ioAlarmId, diskIOPrompt, "diskio", IpUtils.localIp());
    }
    int retrySize = dumpSize(metrics);

    if (retrySize >= retrySizeToAlarm) {
      updateLastErrorTime();
    } else {
      lastErrorTime = 0;
    }
    boolean retryAlarm = needAlarm();
    retryAlarmForHealth.set(retryAlarm);
    if (retryAlarm) {
      log.error(retryDataPrompt + ", pending retry size:" + retrySize);
      AlarmUtils.alarm(retryDataAlarmId, retryDataPrompt, "retrydata", IpUtils.localIp());
    }
  }

  static final String diskIOPrompt = "envconfig retrier io error";
  static final String retryDataPrompt = "envconfig retry data not empty";

  @Override
  public void healthCheck(List<HealthStatus> list) {
    int n = ioErrorCountForHealth.get();
    if (n > 0) {
      list.add(new HealthStatus(ioAlarmId, false, diskIOPrompt, "diskio", IpUtils.localIp()));
    }
    boolean retryAlarm = retryAlarmForHealth.get();
    if (retryAlarm) {
      list.add(new HealthStatus(retryDataAlarmId, false, retryDataPrompt, "retrydata", IpUtils.localIp()));
    }
  }

  public String getBeanName() {
    return beanName;
  }

  public void setBeanName(String beanName) {
    this.beanName = beanName;
  }

  public String getMethodName() {
    return methodName;
  }

  public void setMethodName(String methodName) {
    this.methodName = methodName;
  }

  public int getMaxTimes() {
    return maxTimes;
  }

  public void setMaxTimes(int maxTimes) {
    this.maxTimes = maxTimes;
  }

  public int[] getWaitSeconds() {
    return waitSeconds;
  }

  /**
   * The given array is kept and shared with every task that takes the default schedule.
   */
  public void setWaitSeconds(int... waitSeconds) {
    this.waitSeconds = waitSeconds;
  }

  public String getDataDir() {
    return dataDir;
  }

  /**
   * Must be set before init, which refuses a null or empty directory.
   */
  public void setDataDir(String dataDir) {
    this.dataDir = dataDir;
  }

  public int getErrorTimeToAlarm() {
    return errorTimeToAlarm;
  }

  public void setErrorTimeToAlarm(int errorTimeToAlarm) {
    this.errorTimeToAlarm = errorTimeToAlarm;
  }
}
