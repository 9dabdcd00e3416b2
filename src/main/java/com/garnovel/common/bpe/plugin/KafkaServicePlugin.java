/*
 * Publishes string or object payloads from flow requests to Kafka on a bounded private thread
 * pool, and hands failed sends to a retrier. service queues each request and completes its future
 * from a pool worker. serviceInPool picks sendString or sendObject from the lookup name, and
 * sendString builds a message with optional topic, partition, timestamp and key headers, then
 * waits for the send result. Every outcome passes through submitRetry, which queues a RetryTask
 * naming doRetry for recoverable failures. Queue-full rejections are counted; dump publishes and
 * resets that count, and healthCheck reports a failure while the last dump saw any.
 */
package com.garnovel.common.bpe.plugin;

import com.garnovel.common.bpe.FlowMap;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.ServicePlugin;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.retry.Retrier;
import com.garnovel.common.retry.RetryTask;

import java.util.ArrayList;
import java.util.HashMap;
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
import krpc.common.RetCodes;
import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;
import krpc.rpc.util.IpUtils;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.util.ClassUtils;
import org.springframework.util.concurrent.ListenableFuture;

public class KafkaServicePlugin implements ServicePlugin, BeanNameAware, ApplicationContextAware, HealthPlugin, DumpPlugin {

    private static final Logger log = LoggerFactory.getLogger(KafkaServicePlugin.class);

    private static final String METHOD_SEND_STRING = "sendstring";
    private static final String METHOD_SEND_OBJECT = "sendobject";

    private static final String SYMBOL_DOT = ".";
    private static final String SYMBOL_UNDERLINE = "_";

    /**
     * This is string concatenation, so the suffix is appended to the service id as text. The same
     * id is used by the alarm raised in dump and by the status built in healthCheck.
     */
    String alarmId = EnvGlobal.globalServiceId + "908";

    String beanName = "kafka";
    /**
     * Zero or less means one core thread per available processor; init also raises maxThreads to
     * at least this value.
     */
    int threads = 0;
    int maxThreads = 0;
    /**
     * Capacity of the bounded work queue. A task that finds the queue full and all maxThreads busy
     * is rejected, and service then fails it with -823.
     */
    int queueSize = 10000;

    /**
     * Name of the KafkaTemplate bean looked up in the application context; null or empty falls
     * back to kafkaTemplate.
     */
    String template;

    ApplicationContext ctx;

    NamedThreadFactory threadFactory;
    ThreadPoolExecutor pool;
    KafkaTemplate<String, String> kafkaTemplate;
    String localIp = IpUtils.localIp();
    /**
     * Counts rejections since the previous dump. dump swaps it to zero and copies the value into
     * lastQueueFullErrorCount, which healthCheck reads.
     */
    AtomicInteger queueFullErrorCount = new AtomicInteger();
    AtomicInteger lastQueueFullErrorCount = new AtomicInteger();
    /**
     * Pool workers write this and dump reads it, so volatile keeps the latest queue wait visible
     * across threads.
     */
    volatile long lastWaitMicros = 0L;

    @Autowired
    Retrier retrier;
    /**
     * Seconds between retries. service copies this onto every request, and submitRetry copies it
     * from there onto each RetryTask.
     */
    int retryWaitSeconds[] = {1, 5, 10, 30, 60};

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
        // Example: on 8 processors with threads and maxThreads left at 0, both become 8, giving a
        // fixed pool of 8 workers.
        int processors = Runtime.getRuntime().availableProcessors();
        if (threads <= 0) {
            threads = processors;
        }
        if (maxThreads < threads) {
            maxThreads = threads;
        }

        threadFactory = new NamedThreadFactory("bpe_kafka_pool_" + beanName);
        // Idle workers above the core count exit after 60 seconds. The bounded queue makes
        // rejection possible, which service detects with its thread id check.
        pool = new ThreadPoolExecutor(threads, maxThreads,
                60L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(queueSize),
                threadFactory,
                AlwaysCallerRunsPolicy.instance
        );
        // Starts every core thread now rather than waiting for the first submitted tasks.
        pool.prestartAllCoreThreads();

        if (template == null || template.isEmpty()) {
            template = "kafkaTemplate";
        }
        // ctx is set by setApplicationContext before this PostConstruct method runs.
        kafkaTemplate = (KafkaTemplate<String, String>) ctx.getBean(template);
    }

    @Override
    @PreDestroy
    public void close() {
        if (pool != null) {
            // shutdown lets queued tasks finish but rejects new submissions, which service then
            // fails with -622. Waiting is capped at five seconds, and an interrupt or any other
            // exception counts as a failed stop.
            pool.shutdown();
            boolean ok;
            try {
                ok = pool.awaitTermination(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                ok = false;
            }
            log.info("kafka pool stopped, stop result={}", ok);
        }
    }

    @Override
    public List<String> getLookupNames() {
        // Joins the lowercased bean name to each method name, so bean kafka gives kafka.sendstring
        // and kafka.sendobject; serviceInPool splits these again at the first dot.
        String name = beanName.toLowerCase();
        List<String> list = new ArrayList<>();
        list.add(name + SYMBOL_DOT + METHOD_SEND_STRING);
        list.add(name + SYMBOL_DOT + METHOD_SEND_OBJECT);

        return list;
    }

    @Override
    public CompletableFuture<FlowRes> service(String lookupName, FlowReq req) {
        // Overwrites any caller settings, so submitRetry always finds a retry limit and a wait
        // schedule on the request.
        req.setMaxTimes(Integer.MAX_VALUE);
        req.setWaitSeconds(retryWaitSeconds);
        CompletableFuture<FlowRes> future = new CompletableFuture<>();

        // Captured on the calling thread so the worker can restore it and record how long the task
        // waited in the queue.
        TraceContext traceContext = Trace.currentContext();
        long enqueueMicros = System.nanoTime() / 1000;
        long callerThreadId = Thread.currentThread().getId();
        pool.execute(() -> {
                    long threadId = Thread.currentThread().getId();

                    // Comparing with the caller's thread id is how a task that was not handed to a
                    // worker is recognized. Such a task is completed as a failure at once and
                    // queued for retry, so the caller never does the send itself.
                    if (threadId == callerThreadId) {
                        // this task is rejected by thread pool
                        // if the thread pool is full, wait retry
                        int retCode;
                        // After close has shut the pool down, rejections are not counted as
                        // queue-full errors and use -622 instead.
                        if (!pool.isShutdown()) {
                            queueFullErrorCount.incrementAndGet();
                            retCode = -823;
                        } else {
                            retCode = -622;
                        }
                        FlowRes res = FlowRes.failed(retCode);
                        submitRetry(lookupName, req, res.retCode());
                        future.complete(res);
                        return;
                    }

                    // Time in microseconds between enqueue and start on a worker; the trace span
                    // records the same value.
                    long waitMicros = System.nanoTime() / 1000 - enqueueMicros;
                    lastWaitMicros = waitMicros;
                    if (traceContext != null) {
                        Trace.restoreContext(traceContext);
                        Trace.appendSpan("KAFKAQ", "WAIT",
                                enqueueMicros, "SUCCESS", waitMicros);
                    } else {
                        // Workers are reused, so clearing keeps a previous task's trace context
                        // off this one.
                        Trace.clearContext();
                    }

                    // Gives up once queueing has used 90% of the request timeout and leaves the
                    // send to the retrier. For example, timeout 3000 gives 3000*9/10*1000 =
                    // 2,700,000 microseconds. Integer division rounds down first, so timeout 5
                    // gives 4000.
                    if (waitMicros >= req.getTimeout() * 9L / 10L * 1000L) {
                        FlowRes res = FlowRes.failed(-828);
                        submitRetry(lookupName, req, res.retCode());
                        future.complete(res);
                        return;
                    }
                    try {
                        FlowRes res = serviceInPool(lookupName, req);
                        // Called on success as well; submitRetry returns at once for code 0.
                        submitRetry(lookupName, req, res.retCode());
                        future.complete(res);
                    } catch (Throwable e) {
                        // Any throwable, errors included, becomes -820, so the future is always
                        // completed.
                        OOMDetector.detectOomException(e);
                        log.error("exception in serviceInPool", e);
                        FlowRes res = FlowRes.failed(-820);
                        submitRetry(lookupName, req, res.retCode());
                        future.complete(res);
                    }

                }
        );

        return future;
    }

    private void submitRetry(String lookupName, FlowReq req, int retCode) {
        // Only non-zero codes that canRecover accepts are queued.
        if (retCode == 0) {
            return;
        }
        if (!canRecover(retCode)) {
            return;
        }
        int maxTimes = req.getMaxTimes();
        int[] waitSeconds = req.getWaitSeconds();
        if (waitSeconds == null) {
            return;
        }
        RetryTask task = new RetryTask(beanName, "doRetry", lookupName, req);
        // For example, lookup name kafka.sendstring gets queue kafka_sendstring.
        String queueName = lookupName.replace(".", "_");
        task.setMaxTimes(maxTimes)
                .setWaitSeconds(waitSeconds)
                .setQueueName(queueName);
        retrier.submit(task);
    }

    /**
     * Sends directly through serviceInPool, bypassing the pool and its wait check. It returns 0
     * both for success and for failures that canRecover rejects, so only recoverable codes come
     * back non-zero.
     */
    private int doRetry(String lookupName, FlowReq req) {
        FlowRes res = serviceInPool(lookupName, req);
        if (res.retCode() == 0) {
            return 0;
        }
        if (!canRecover(res.retCode())) {
            return 0;
        }
        return res.retCode();
    }

    private FlowRes serviceInPool(String lookupName, FlowReq req) {

        // Everything after the first dot selects the method, so kafka.sendobject gives sendobject.
        // An unknown name fails with -841, which canRecover never retries.
        int dotIndex = lookupName.indexOf(SYMBOL_DOT);
        String msgName = lookupName.substring(dotIndex + 1);
        switch (msgName) {
            case METHOD_SEND_STRING:
                return sendString(req);
            case METHOD_SEND_OBJECT:
                return sendObject(req);
            default:
                return FlowRes.failed(-841);
        }
    }

    private FlowRes sendObject(FlowReq req) {
        Object object = req.v("data");
        if (null == object) {
            return FlowRes.failed(-832);
        }

        // Byte arrays are refused with -847 rather than serialized as JSON.
        if (object instanceof byte[]) {
            return FlowRes.failed(-847);
        }

        String data = convertObject2String(object);
        // sendString reads the payload from the request, so the converted text is stored back
        // under data first.
        req.append("data", data);
        return sendString(req);
    }

    private FlowRes sendString(FlowReq req) {
        Object object = req.v("data");
        if (object == null) {
            return FlowRes.failed(-832);
        }
        // Only a non-empty String is sent. Null and empty give -832, other types give -837, and
        // none of these is retried.
        if (!(object instanceof String)) {
            return FlowRes.failed(-837);
        }
        String data = (String) object;
        if (data.isEmpty()) {
            return FlowRes.failed(-832);
        }

        String topic = req.ns("topic");
        // A value of -1 or an empty string means the field was not given. Only given values become
        // message headers, so the template's own defaults apply to the rest.
        int partition = req.i("partition", -1);
        long timestamp = req.l("timestamp", -1L);
        String key = req.ns("key");

        Map<String, Object> map = new HashMap<>();
        if (!topic.isEmpty()) {
            map.put("kafka_topic", topic);
        }
        if (partition != -1) {
            map.put("kafka_partitionId", partition);
        }
        if (timestamp != -1L) {
            map.put("kafka_timestamp", timestamp);
        }
        if (!key.isEmpty()) {
            map.put("kafka_messageKey", key);
        }
        GenericMessage message = new GenericMessage(data, new MessageHeaders(map));
        // The send returns at once; checkSendResult then blocks on the future, so this pool worker
        // stays busy until the broker answers.
        ListenableFuture<SendResult<String, String>> sendFuture = kafkaTemplate.send(message);

        return checkSendResult(sendFuture);
    }

    private String convertObject2String(Object object) {
        String data;
        // Checks run in order: primitives and wrappers go through String.valueOf, strings pass as
        // they are, a FlowMap is unwrapped before JSON, and anything else goes straight to JSON.
        if (ClassUtils.isPrimitiveOrWrapper(object.getClass())) {

            data = String.valueOf(object);

        } else if (object instanceof String) {

            data = (String) object;

        } else if (object instanceof FlowMap) {

            data = Json.toJson(((FlowMap) object).unwrapCascade());

        } else {
            data = Json.toJson(object);
        }
        return data;
    }

    private boolean canRecover(int retCode) {
        // These codes come from refused input (missing, empty, byte-array or non-string data) and
        // from unknown methods, so they would fail the same way again. Every other code is
        // retried, including the pool's own codes and those mapped from send exceptions.
        if (retCode == -832
                || retCode == -847
                || retCode == -841
                || retCode == -837
                ) {
            return false;
        }
        return true;
    }

    /**
     * Waits for the broker's answer, so a failed send is reported and retried like any failure.
     */
    private FlowRes checkSendResult(ListenableFuture<SendResult<String, String>> sendFuture) {
        try {
            sendFuture.get();
            return FlowRes.ok();
        } catch (Exception e) {
            log.error("kafka send failed", e);
            return FlowRes.failed(RetCodes.getExceptionRetCode(e));
        }
    }

    static String queueFullPrompt = "bpe kafka queue is full";

    @Override
    public void dump(Map<String, Object> metrics) {
        // Gauges read live from the pool; comparing waitingInQueue with queueSize shows how close
        // the queue is to rejecting.
        metrics.put("bpe." + beanName + ".pool.poolSize", pool.getPoolSize());
        metrics.put("bpe." + beanName + ".pool.activeCount", pool.getActiveCount());
        metrics.put("bpe." + beanName + ".pool.waitingInQueue", pool.getQueue().size());
        metrics.put("bpe." + beanName + ".pool.queueSize", queueSize);
        metrics.put("bpe." + beanName + ".pool.lastWaitMicros", lastWaitMicros);
        // getAndSet gives each rejection to exactly one dump interval. The copy keeps healthCheck
        // failing until a later dump counts none.
        int errorCount = queueFullErrorCount.getAndSet(0);
        lastQueueFullErrorCount.set(errorCount);
        if (errorCount > 0) {
            log.error(queueFullPrompt + ", messsages lost:" + errorCount);
            metrics.put("bpe." + beanName + ".queueFullErrorCount", errorCount);
            AlarmUtils.alarm(alarmId, queueFullPrompt, "bpequeue", localIp);
        }
    }

    @Override
    public void healthCheck(List<HealthStatus> list) {
        // Reflects only the most recent dump, not rejections that happened since.
        int errorCount = lastQueueFullErrorCount.get();
        if (errorCount > 0) {
            HealthStatus healthStatus = new HealthStatus(alarmId, false, queueFullPrompt, "bpequeue", localIp);
            list.add(healthStatus);

        }
    }

    public int getThreads() {
        return threads;
    }

    /**
     * Read only by init, so a change after the pool is built does not resize it.
     */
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

    /**
     * Used by init as the queue capacity; dump reports this field.
     */
    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public String getTemplate() {
        return template;
    }

    /**
     * Read by init; set it before startup to use a bean other than kafkaTemplate.
     */
    public void setTemplate(String template) {
        this.template = template;
    }

}
