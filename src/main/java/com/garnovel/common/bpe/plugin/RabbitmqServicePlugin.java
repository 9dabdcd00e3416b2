/*
 * Publishes flow-step payloads to RabbitMQ through a Spring RabbitTemplate on a bounded worker
 * pool, exposing two lookup names per bean: one for string payloads and one for objects turned
 * into text. service hands each request to the pool and completes a future with the result. A task
 * that runs on the caller thread, waits past 90% of the request timeout, or throws is failed with
 * a code instead. Each result goes through submitRetry, which queues recoverable failures on the
 * Retrier to be replayed through doRetry. Rejections while the pool is running are counted, and
 * dump and healthCheck turn that count into metrics, an alarm and an unhealthy status.
 */
package com.garnovel.common.bpe.plugin;

import com.garnovel.common.bpe.FlowMap;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.ServicePlugin;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.retry.Retrier;
import com.garnovel.common.retry.RetryTask;

import io.netty.util.CharsetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import krpc.common.AlwaysCallerRunsPolicy;
import krpc.common.Json;
import krpc.common.NamedThreadFactory;
import krpc.common.OOMDetector;
import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;
import krpc.rpc.util.IpUtils;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.ClassUtils;

public class RabbitmqServicePlugin implements ServicePlugin, BeanNameAware, ApplicationContextAware, HealthPlugin, DumpPlugin {
  private static final Logger log = LoggerFactory.getLogger(RabbitmqServicePlugin.class);
  private static final String SEND_STRING = "sendstring";
  private static final String SEND_OBJECT = "sendobject";
  
  private static final String SPLIT_DOT = ".";
  private static final String SPLIT_UNDERLINE = "_";

  /**
   * Shared by the alarm raised in dump and the status added in healthCheck, so both report under
   * the same id.
   */
  String alarmId = EnvGlobal.globalServiceId + "906";
  String beanName = "rabbitmq";
  /**
   * Zero or negative means one thread per available processor. init also raises maxThreads to at
   * least threads. These pool settings are read only in init, so their setters must run before it.
   */
  int threads = 0;
  int maxThreads = 0;
  int queueSize = 10000;
  /**
   * Spring bean name of the RabbitTemplate; null or empty falls back to "rabbitTemplate" in init.
   */
  String template;
  ApplicationContext ctx;
  NamedThreadFactory threadFactory;
  ThreadPoolExecutor pool;
  RabbitTemplate rabbitTemplate;
  String localIp = IpUtils.localIp();
  /**
   * Counts tasks rejected while the pool is still running. dump resets it to zero and copies the
   * value into lastQueueFullErrorCount, which healthCheck reads.
   */
  AtomicInteger queueFullErrorCount = new AtomicInteger();
  AtomicInteger lastQueueFullErrorCount = new AtomicInteger();
  /**
   * Written by pool threads and read by dump on another thread, hence volatile.
   */
  volatile long lastWaitMicros = 0;
  

  
  @Override
  public void setBeanName(String name) {
    beanName = name;
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    ctx = applicationContext;
  }
  
  @PostConstruct
  public void init() {
    int processors = Runtime.getRuntime().availableProcessors();
    // With 8 processors and nothing configured, the pool gets 8 core threads and maxThreads
    // becomes 8 as well.
    if (threads <= 0) {
      threads = processors;
    }

    if (maxThreads < threads) {
      maxThreads = threads;
    }
  
    threadFactory = new NamedThreadFactory("bpe_rabbitmq_pool_" + beanName);
    // Threads above the core count are only created once the queue of queueSize tasks is full.
    // When both are exhausted, the rejection policy runs the task on the submitting thread, which
    // service detects by comparing thread ids.
    pool = new ThreadPoolExecutor(threads, maxThreads, 
        60L, TimeUnit.SECONDS, 
        new ArrayBlockingQueue<Runnable>(queueSize), threadFactory,AlwaysCallerRunsPolicy.instance );
    // Core threads exist before the first task arrives, so a task that runs on the caller thread
    // can only come from rejection.
    pool.prestartAllCoreThreads();
    
    if(template ==null || template.isEmpty())template = "rabbitTemplate";
    // ctx is set by setApplicationContext, which Spring calls before @PostConstruct. A bean of
    // another type fails this cast and aborts init.
    rabbitTemplate = (RabbitTemplate)ctx.getBean(template);

  }

  @Override
  @PreDestroy
  public void close() {
    if (pool != null) {
      pool.shutdown();
      boolean ok;
      try {
        // Waits at most 5 seconds. An interruption or other exception counts as an unclean stop,
        // and the result is only logged.
        ok = pool.awaitTermination(5, TimeUnit.SECONDS);
      } catch (Exception e) {
        ok = false;
      }

      log.info("rabbitmq pool stopped, stop result={}", ok);
    }
  }

  @Override
  public List<String> getLookupNames() {
    // For a bean named "rabbitMQ" this yields "rabbitmq.sendstring" and "rabbitmq.sendobject".
    String name = beanName.toLowerCase();
    List<String>  list = new ArrayList<>();
    list.add(name + SPLIT_DOT + SEND_STRING);
    list.add(name + SPLIT_DOT + SEND_OBJECT);
    return list;
  }

  @Override
  public CompletableFuture<FlowRes> service(String lookupName, FlowReq req) {
    // Every request leaving this plugin carries unlimited attempts and the retryWaitSeconds
    // schedule, replacing what the caller set; submitRetry copies both into the RetryTask.
    req.setMaxTimes(Integer.MAX_VALUE);
    req.setWaitSeconds(retryWaitSeconds);
    
    CompletableFuture<FlowRes> future = new CompletableFuture<FlowRes>();
    // Captured on the caller thread so the pool thread can restore it.
    TraceContext traceContext = Trace.currentContext();
    long t1 = System.nanoTime() / 1000;
    long callerThreadId = Thread.currentThread().getId();
    pool.execute(() -> {
      // Running on the caller thread means the task was rejected:
      // the queue is full or the pool is shutting down
      long threadId = Thread.currentThread().getId();
      // Equal ids mean the rejection policy ran this task inline.
      if (threadId == callerThreadId) {
        int retCode;
        if(!pool.isShutdown()) {
          queueFullErrorCount.incrementAndGet();
          // -823 marks a rejection while the pool runs and is counted for dump; -622 marks a
          // shut-down pool and is not counted.
          retCode = -823;
        } else {
          retCode = -622;
        }
        
        FlowRes res = FlowRes.failed(retCode);
        submitRetry(lookupName, req, res.retCode());
        future.complete(res);
        return;
      }

      long ts = System.nanoTime() / 1000 - t1;
      lastWaitMicros = ts;

      if (traceContext != null) {
        Trace.restoreContext(traceContext);
        Trace.appendSpan("RABBITMQQ", "WAIT", t1, "SUCCESS", ts);
      } else {
        // Clears any context a previous task left on this reused pool thread.
        Trace.clearContext();
      }

      // Timeout is in milliseconds and ts in microseconds. For a timeout of 3000, the limit is
      // 3000*9/10*1000 = 2,700,000 µs, so waiting 2.7 s or more fails with -828 without sending.
      if (ts >= req.getTimeout() * 9L / 10L * 1000L) {
        FlowRes res = FlowRes.failed(-828);
        submitRetry(lookupName, req, res.retCode());
        future.complete(res);
        return;
      }

      try {
        FlowRes res = serviceInPool(lookupName, req);
        submitRetry(lookupName, req, res.retCode());
        future.complete(res);

      } catch (Throwable e) {
        // Catches Throwable, including Errors, and lets OOMDetector see it before it becomes -820.
        OOMDetector.detectOomException(e);
        log.error("exception in serviceInPool", e);
        FlowRes res = FlowRes.failed(-820);
        submitRetry(lookupName, req, res.retCode());
        future.complete(res);
      }

    });
    
    return future;
  }
  
  
  @Autowired
  Retrier retrier;
  /**
   * Default backoff schedule in seconds, set on each request in service.
   */
  int[] retryWaitSeconds = {1,5,10,30,60};
  
  private void submitRetry(String lookupName, FlowReq req, int retCode) {
    // Success and unrecoverable codes never produce a retry task, and neither does a request
    // without a wait schedule.
    if(retCode == 0)return;
    if( !canRecover(retCode) )return;
    
    int maxTimes = req.getMaxTimes();
    int[] waitSeconds = req.getWaitSeconds();
    if(waitSeconds==null)return;
    
    RetryTask task = new RetryTask(beanName, "doRetry", lookupName, req);
    // "rabbitmq.sendstring" gives the retry queue name "rabbitmq_sendstring".
    String queueName = lookupName.replace(SPLIT_DOT, SPLIT_UNDERLINE);
    task.setMaxTimes(maxTimes).setWaitSeconds(waitSeconds).setQueueName( queueName );
    
    retrier.submit(task);
  }
  
  /**
   * Replays a send. It returns 0 both on success and on codes canRecover rejects, so only
   * recoverable failures come back nonzero.
   */
  private int doRetry(String lookupName, FlowReq req) {
    FlowRes res = serviceInPool(lookupName, req);
    
    if(res.retCode()==0)return 0;
    if( !canRecover(res.retCode()) )return 0;
    
    return res.retCode();
  }
  
  private FlowRes serviceInPool(String lookupName, FlowReq req) {
    // The message kind is the text after the first dot; with no dot, p is -1 and the whole name is
    // compared.
    int p = lookupName.indexOf(SPLIT_DOT);
    String msgName = lookupName.substring(p + 1);
    switch (msgName) {
      case SEND_STRING: 
        return sendString(req);
      case SEND_OBJECT: 
        return sendObject(req);
      default: 
        // -841 is among the codes canRecover rejects, so an unknown kind is never retried.
        return FlowRes.failed(-841);
    }
  }
  
  /**
   * Only the four listed codes stop retries; everything else, including -823, -828 and -820 from
   * service, is treated as recoverable.
   */
  private boolean canRecover(int retCode) {
    // BAD REQUEST , LOOP NAME NOT FOUND,CONVERT FAILED,NOT RECOVER
    if (retCode == -832 
        || retCode == -847 
        || retCode == -841 
        || retCode == -837) {
      return false;
    }
    
    return true;
  }
  
  private FlowRes sendString(FlowReq req) {
    // A missing or empty value gives -832; a value of another type gives -837.
    Object object = req.v("data");
    if ( object == null) {
      return FlowRes.failed(-832);
    }
    
    if(! (object instanceof String) ) {
      return FlowRes.failed(-837);
    }
    
    String data = (String)object;
    if ( data.isEmpty()) {
      return FlowRes.failed(-832);
    }
    
    String exchange = req.ns("exchange");
    String routingKey = req.ns("routingKey");
    String correlationId = req.ns("correlationId");
    // An empty correlationId sends the String through the template's converter; otherwise the
    // UTF-8 bytes are sent as a raw Message carrying that correlation id.
    if(correlationId.isEmpty()) {
      rabbitTemplate.convertAndSend(exchange, routingKey, data);
    }else {
      //set correlationId and send message
      MessageProperties p = new MessageProperties();
      p.setCorrelationId(correlationId);
      Message message = new Message(data.getBytes(CharsetUtil.UTF_8), p);
      rabbitTemplate.convertAndSend(exchange, routingKey, message);
    }
    
    return FlowRes.ok();
  }
  
  private FlowRes sendObject(FlowReq req) {
    Object object = req.v("data");
    if (null == object) {
      return FlowRes.failed(-832);
    }

    // Byte arrays are refused with -847, a code canRecover treats as unrecoverable.
    if ((object instanceof byte[]) ) {
      return FlowRes.failed(-847);
    }
    
    String data = convertObject2String(object);
    // Writes the text back into req so sendString can read it. Because service passes the same req
    // to submitRetry, a retry resends the converted String rather than converting again.
    req.append("data", data);
    return sendString(req);
  }
  
  
  private String convertObject2String(Object object) {
    String data;
    // Primitive wrappers use their string form, e.g. Integer 42 becomes "42". A FlowMap is
    // unwrapped before JSON serialization, and any other object is serialized to JSON directly.
    if( ClassUtils.isPrimitiveOrWrapper(object.getClass()) ){
      data = String.valueOf(object);
    }else if(object instanceof String) {
      data = (String)object;
    }else if(object instanceof FlowMap) {
      data = Json.toJson( ( (FlowMap)object ).unwrapCascade() );
    }else {
      data = Json.toJson(object);
    }
    return data;
  }
  

  static String queueFullPrompt = "bpe rabbitmq queue is full";
  
  @Override
  public void dump(Map<String, Object> metrics) {
    metrics.put("bpe." + beanName + ".pool.poolSize", pool.getPoolSize());
    metrics.put("bpe." + beanName + ".pool.activeCount", pool.getActiveCount());
    metrics.put("bpe." + beanName + ".pool.waitingInQueue", pool.getQueue().size());
    metrics.put("bpe." + beanName + ".pool.queueSize", queueSize);
    metrics.put("bpe." + beanName + ".pool.lastWaitMicros", lastWaitMicros);
    
    // Reading and zeroing in one step means each rejection is reported by exactly one dump.
    int n = queueFullErrorCount.getAndSet(0);
    lastQueueFullErrorCount.set(n);
    
    if (n > 0) {
      log.error(queueFullPrompt+", messsages lost:" + n);
      metrics.put("bpe." + beanName + ".queueFullErrorCount", n);
      // Raises the alarm on every dump whose interval had at least one rejection.
      AlarmUtils.alarm(alarmId, queueFullPrompt, "bpequeue", localIp);
    }
  }
  
  @Override
  public void healthCheck(List<HealthStatus> list) {
    // Reports unhealthy until a dump interval passes with no rejections.
    int n = lastQueueFullErrorCount.get();
    if( n > 0 ) {
      HealthStatus healthStatus = new HealthStatus(alarmId, false, queueFullPrompt , "bpequeue", this.localIp);
      list.add(healthStatus);
    }
  }
  
  ////////////////////////////// properties setter/getter //////////////////////////////
  public int getThreads() {
    return threads;
  }
  public void setThreads(int threads) {
    this.threads = threads;
  }
  public int getMaxThreads() {
    return maxThreads;
  }
  public void setMaxThreads(int maxThreads) {
    this.maxThreads = maxThreads;
  }
  public int getQueueSize() {
    return queueSize;
  }
  public void setQueueSize(int queueSize) {
    this.queueSize = queueSize;
  }
  public String getTemplate() {
    return template;
  }
  public void setTemplate(String template) {
    this.template = template;
  }


}
