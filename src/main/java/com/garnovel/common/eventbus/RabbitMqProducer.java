/*
 * Publishes events to RabbitMQ asynchronously. Each publish call dyes the target, fills in a
 * missing seq and timestamp, turns the event into JSON and queues a send task on a bounded thread
 * pool. The worker sends with publisher confirms through send and sendMsg; a slow queue wait,
 * shutdown or failed send hands the payload to the Retrier as a RetryTask tagged with beanName and
 * "send". The instances share one connection that is reopened on demand, caches of declared
 * exchanges and bindings, and a sequence counter. init must run before any publish, and close
 * stops the pool before it closes the connection.
 */
package com.garnovel.common.eventbus;

import com.google.protobuf.Message;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.garnovel.common.auditlog.AsyncAuditLog;
import com.garnovel.common.auditlog.LogConfig;
import com.garnovel.common.auditlog.SlowConfig;
import com.garnovel.common.envconfig.EnvDyeing;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.envconfig.Mocked;
import com.garnovel.common.envconfig.VirtualServiceMapping;
import com.garnovel.common.mq.RabbitMqDyeing;
import com.garnovel.common.mq.RabbitMqErrorCounter;
import com.garnovel.common.mq.RabbitMqInstrument;
import com.garnovel.common.mq.RabbitMqMockUtils;
import com.garnovel.common.retry.Retrier;
import com.garnovel.common.retry.RetryTask;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import krpc.common.AlwaysCallerRunsPolicy;
import krpc.common.Json;
import krpc.common.NamedThreadFactory;
import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.bootstrap.spring.ReportUtils;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.VirtualServiceClosure;
import krpc.rpc.core.proto.RpcMeta;
import krpc.rpc.util.MessageUtils;
import krpc.rpc.util.TypeSafe;
import krpc.trace.Span;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.AbstractConnectionFactory;
import org.springframework.amqp.rabbit.connection.Connection;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class RabbitMqProducer implements AbstractProducer, BeanNameAware, DumpPlugin {
    private static final Logger log = LoggerFactory.getLogger(RabbitMqProducer.class);

    /**
     * Retry limit copied onto every RetryTask built by doRetry.
     */
    @Value("${eventbus.retry.maxTimes:0}")
    private int maxTimes;
    /**
     * Comma-separated list that init parses into waitSecondsArray; an entry that is not a plain
     * integer, such as " 5" with a space, makes init fail with NumberFormatException.
     */
    @Value("${eventbus.retry.waitSeconds:1,5,10,30}")
    private String waitSeconds;
    /**
     * Core pool size; maxThreads below is the pool ceiling, and init sets the task queue capacity
     * to maxThreads * 10.
     */
    @Value("${eventbus.threads:1}")
    private int threads = 1;
    @Value("${eventbus.maxThreads:1}")
    private int maxThreads = 1;
    /**
     * Longest time, in milliseconds, a task may wait in the pool queue before it is sent to the
     * retrier instead of the broker.
     */
    private int timeout = 1000;
    @Autowired
    private ConnectionFactory connectionFactory;
    @Autowired
    private RabbitAdmin rabbitAdmin;
    @Autowired
    private Retrier retrier;

    private int[] waitSecondsArray;
    private ThreadPoolExecutor threadPoolExecutor;
    private AtomicInteger seq = new AtomicInteger(0); // sequence for generated event seq values
    /**
     * Volatile because sendMsg may replace it under a lock while other workers read it without
     * one.
     */
    private volatile Connection connection;
    /**
     * Keys are exchangeType + exchange + queue + routingKey run together, and the value is only a
     * marker. An entry means initBinding has already finished for that combination; sendMsg clears
     * the map after a reconnect.
     */
    private ConcurrentHashMap<String, String> bindingMap = new ConcurrentHashMap<>();
    /**
     * Declared exchanges keyed by exchangeType + exchange, so a later binding on the same exchange
     * skips declareExchange.
     */
    private ConcurrentHashMap<String, Exchange> exchangeMap = new ConcurrentHashMap<>();

    String beanName;
    /**
     * Set first in close so tasks that start during shutdown go to the retrier instead of opening
     * channels.
     */
    volatile boolean shutdownFlag = false;
    /**
     * Queue wait of the most recently started pool task, in microseconds, reported by dump.
     */
    volatile long poolLastWaitMicros = 0;
    /**
     * Placeholder until init replaces it with maxThreads * 10.
     */
    int queueSize = 4;

    public void setBeanName(String s) {
        beanName = s;
    }

    @PostConstruct
    public void init() {
        // For the default "1,5,10,30" this gives [1, 5, 10, 30].
        waitSecondsArray = Arrays.stream(waitSeconds.split(",")).mapToInt(s -> Integer.valueOf(s)).toArray();
        // The connection is opened eagerly, so a broker that cannot be reached fails bean
        // initialization.
        connection = connectionFactory.createConnection();
        // With the default maxThreads of 1 the queue holds 10 tasks.
        queueSize = maxThreads * 10;
        // A keep-alive of Integer.MAX_VALUE milliseconds, about 24.8 days, means threads above the
        // core count are in practice never reclaimed.
        threadPoolExecutor = new ThreadPoolExecutor(threads, maxThreads,
                Integer.MAX_VALUE, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(queueSize),
                new NamedThreadFactory("async_eventbus_rabbitmq"), AlwaysCallerRunsPolicy.instance);
    }

    @PreDestroy
    public void close() {
        shutdownFlag = true;
        threadPoolExecutor.shutdown();
        boolean ok;
        try {
            // Waits at most 5 seconds; an interrupt or other exception counts as not stopped, and
            // the connection is closed either way.
            ok = threadPoolExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            ok = false;
        }
        log.info("rabbit mq producer threadPoolExecutor stopped, stop result={}", ok);
        closeConnection(connection);
    }

    /**
     * Close errors are only logged so that both shutdown and reconnect can go on.
     */
    private void closeConnection(Connection c) {
        try {
            c.close();
        } catch (Exception e) {
            log.error("close connection exception", e);
        }
    }

    /**
     * Ensures the exchange, and optionally the queue and binding, exist once per combination. A
     * failure is wrapped in a RuntimeException and leaves the key uncached, so the next send tries
     * again. Two threads racing on a new key may both declare, with identical arguments.
     */
    public void initBinding(String exchangeType, String exchange, String queueName, String routingKey, boolean autoBind) {
        String key = exchangeType + exchange + queueName + routingKey;
        if (bindingMap.containsKey(key)) {
            return;
        }
        try {
            String exchangeKey = exchangeType + exchange;
            Exchange exch;
            if (exchangeMap.containsKey(exchangeKey)) {
                exch = exchangeMap.get(exchangeKey);
            } else {
                // Declared before it is cached, so an exchange whose declaration failed is not
                // cached.
                exch = newExchange(exchangeType, exchange);
                rabbitAdmin.declareExchange(exch);
                exchangeMap.put(exchangeKey, exch);
            }
            // When autoBind is false only the exchange is declared; the queue and binding are left
            // alone.
            if (autoBind) {
                declareQueueAndBind(exch, queueName, routingKey);
            }
            // The key is recorded only after every declaration succeeded.
            bindingMap.put(key, "1");
        } catch (Exception e) {
            throw new RuntimeException("rabbitmq init binding queue exception", e);
        }
    }

    /**
     * Exchanges are durable and not auto-deleted. Any type other than "fanout" or "direct" becomes
     * a topic exchange, and a null type throws NullPointerException from the switch, which
     * initBinding wraps.
     */
    private Exchange newExchange(String exchangeType, String exchange) {
        Exchange exch = null;
        switch (exchangeType) {
            case "fanout":
                exch = new FanoutExchange(exchange, true, false);
                break;
            case "direct":
                exch = new DirectExchange(exchange, true, false);
                break;
            default:
                exch = new TopicExchange(exchange, true, false);
                break;
        }
        return exch;
    }


    private void declareQueueAndBind(Exchange exchange, String queueName, String routingKey) {
        // The queue is durable, not exclusive and not auto-deleted.
        Queue queue = new Queue(queueName, true, false, false);
        rabbitAdmin.declareQueue(queue);
        if (exchange instanceof  FanoutExchange) {
            // Fanout bindings take no routing key, so routingKey is ignored here.
            rabbitAdmin.declareBinding(BindingBuilder.bind(queue).to((FanoutExchange) exchange));
        } else if (exchange instanceof  DirectExchange) {
            rabbitAdmin.declareBinding(BindingBuilder.bind(queue).to((DirectExchange) exchange).with(routingKey));
        } else {
            rabbitAdmin.declareBinding(BindingBuilder.bind(queue).to((TopicExchange) exchange).with(routingKey));
        }
    }

    /**
     * Rewrites the caller's EventTarget in place, and does nothing when rabbitmq dyeing is
     * disabled. The exchange is always dyed, while the routing key and queue are dyed only when
     * non-empty.
     */
    void dyeingTarget(EventTarget mt) {
        if (!EnvDyeing.isEnabled("rabbitmq")) return;
        mt.exchange = EnvDyeing.dyeing("rabbitmq", mt.exchange);
        if (mt.routingKey != null && !mt.routingKey.isEmpty()) {
            mt.routingKey = (String) RabbitMqDyeing.dyeingRoutingKey(mt.routingKey);
        }
        if (mt.queue != null && !mt.queue.isEmpty()) {
            mt.queue = EnvDyeing.dyeing("rabbitmq", mt.queue);
        }
    }

    public void publish(NewEvent event, EventTarget mt) {
        // Dyeing runs first, so every name captured below is already dyed.
        dyeingTarget(mt);

        if (isEmpty(event.eventCode)) {
            throw new RuntimeException("eventCode can not be null");
        }

        // "0" is treated as unset, as is null or empty.
        if (isEmpty(event.seq) || event.seq.equals("0")) {
            event.seq = generateSeq();
        }

        if (event.ts == 0) {
            event.ts = System.currentTimeMillis();
        }

        String eventStr = Json.toJson(event);
        // An empty routing key falls back to the queue name: a queue of "orders" with no routing
        // key publishes with routing key "orders".
        String routingKey = isEmpty(mt.routingKey) ? mt.queue : mt.routingKey;
        String exchangeType = mt.exchangeType;
        String exchange = mt.exchange;
        String queue = mt.queue;
        String autoBind = mt.isAutoBind() ? "1" : "0";
        final String correlationId = event.correlationId;
        // Captured on the caller thread so the worker can continue the same trace.
        final TraceContext traceContext = Trace.currentContext();
        // Values are copied into effectively final locals before the task is queued so the lambda
        // can capture them.
        long t1 = System.nanoTime() / 1000; // start = entrance of publish
        long callerThreadId = Thread.currentThread().getId();

        threadPoolExecutor.execute(() -> {
            long threadId = Thread.currentThread().getId();
            // When the task runs on the thread that called publish rather than on a pool worker,
            // it goes straight to the retrier, so the caller never blocks on the broker.
            if (threadId == callerThreadId) {
                doRetry(eventStr, exchangeType, exchange, queue, routingKey, correlationId, autoBind);
                return;
            }
            long tt = System.nanoTime() / 1000 - t1;
            poolLastWaitMicros = tt;
            // The worker takes the caller's context, or clears any context left over from an
            // earlier task.
            if (traceContext != null) {
                Trace.restoreDetachedContext(traceContext);
            } else {
                Trace.clearContext();
            }
            // With timeout 1000 the threshold is 1,000,000 µs; a task that waited that long, or
            // started after close began, is retried later instead of sent now.
            if (tt >= timeout * 1000L || shutdownFlag) {
                doRetry(eventStr, exchangeType, exchange, queue, routingKey, correlationId, autoBind);
                return;
            }
            int retCode = send(eventStr, exchangeType, exchange, queue, routingKey, correlationId, autoBind);
            // Any nonzero result, including the -1 that send returns after an exception, is handed
            // to the retrier.
            if (retCode != 0) {
                doRetry(eventStr, exchangeType, exchange, queue, routingKey, correlationId, autoBind);
            }
        });
    }

    /**
     * Protobuf variant: the message is converted to a map, and missing fields are filled into the
     * map itself so the JSON carries them. Here a ts of "0" also counts as unset, and
     * correlationId is read from the message.
     */
    public void publish(Message message, EventTarget mt) {
        dyeingTarget(mt);

        Map<String, Object> map = MessageUtils.messageToMap(message);
        String eventCode = TypeSafe.anyToString(map.get("eventCode"));
        String seq = TypeSafe.anyToString(map.get("seq"));
        String ts = TypeSafe.anyToString(map.get("ts"));
        String correlationId = TypeSafe.anyToString(map.get("correlationId"));

        if (isEmpty(eventCode)) {
            throw new RuntimeException("eventCode can not be null");
        }

        if (isEmpty(seq) || seq.equals("0")) {
            map.put("seq", generateSeq());
        }

        if (isEmpty(ts) || ts.equals("0")) {
            map.put("ts", System.currentTimeMillis());
        }
        String eventStr = Json.toJson(map);
        String routingKey = isEmpty(mt.routingKey) ? mt.queue : mt.routingKey;
        String exchangeType = mt.exchangeType;
        String exchange = mt.exchange;
        String queue = mt.queue;
        String autoBind = mt.isAutoBind() ? "1" : "0";
        final TraceContext traceContext = Trace.currentContext();
        long t1 = System.nanoTime() / 1000; // start = entrance of publish
        long callerThreadId = Thread.currentThread().getId();

        threadPoolExecutor.execute(() -> {
            long threadId = Thread.currentThread().getId();
            if (threadId == callerThreadId) {
                doRetry(eventStr, exchangeType, exchange, queue, routingKey, correlationId, autoBind);
                return;
            }
            long tt = System.nanoTime() / 1000 - t1;
            poolLastWaitMicros = tt;
            if (traceContext != null) {
                Trace.restoreDetachedContext(traceContext);
            } else {
                Trace.clearContext();
            }
            if (tt >= timeout * 1000L || shutdownFlag) {
                doRetry(eventStr, exchangeType, exchange, queue, routingKey, correlationId, autoBind);
                return;
            }
            int retCode = send(eventStr, exchangeType, exchange, queue, routingKey, correlationId, autoBind);
            if (retCode != 0) {
                doRetry(eventStr, exchangeType, exchange, queue, routingKey, correlationId, autoBind);
            }
        });
    }

    /**
     * Builds a RetryTask whose arguments are all strings, which is why autoBind travels as "1" or
     * "0". It uses the configured retry limit and wait schedule, then submits it to the retrier.
     */
    private void doRetry(String eventStr, String exchangeType, String exchange, String queue, String routingKey, String correlationId, String autoBind) {
        RetryTask t = new RetryTask(beanName, "send", eventStr, exchangeType, exchange, queue, routingKey, correlationId, autoBind);
        t.setMaxTimes(maxTimes).setWaitSeconds(waitSecondsArray);
        retrier.submit(t);
    }

    /**
     * Returns 0 on a confirmed publish, -1 when the confirm was negative or any exception
     * occurred, or the mocked retCode (default 0). It never throws: an exception is traced,
     * logged, counted against the broker addresses and raised as an alarm.
     */
    private int send(String eventStr, String exchangeType, String exchange, String queue, String routingKey, String correlationId, String autoBind) {
        int result = -1;
        // The span name comes from the event code parsed out of the JSON payload.
        String msgName = "sendbyeventbus." + EventBusUtils.parseEventCode(eventStr);
        Span span = Trace.startAsync("RABBITMQ", msgName);
        span.tag("producer_exchange", exchange);
        TraceContext ctx = Trace.currentContext();
        // sendMsg appends the channel number here as soon as the channel opens, so the audit log
        // has it even when a later step throws.
        final StringBuilder chNoBuff = new StringBuilder();
        try {
            // A non-null mock result replaces the real publish, and its retCode becomes the
            // result.
            Map<String, Object> mockRes = RabbitMqMockUtils.mock("sendbyeventbus", exchange, routingKey, eventStr);
            if (mockRes != null) {
                result = TypeSafe.anyToInt(mockRes.get("retCode"), 0);
            } else {
                result = sendMsg(eventStr, exchangeType, exchange, queue, routingKey, correlationId, autoBind, chNoBuff);
            }
            // The virtual-service mapping is applied to the span before it stops, and the closure
            // is reused for reporting in log.
            VirtualServiceClosure vc = genVirtualServiceClosure(span, null);
            span.stop(true);
            log(vc, span, ctx, exchange, routingKey, eventStr, result, null, chNoBuff.toString());
        } catch (Exception e) {
            VirtualServiceClosure vc = genVirtualServiceClosure(span, e);
            span.stop(false);
            log(vc, span, ctx, exchange, routingKey, eventStr, result, e, chNoBuff.toString());
            log.error("exception in send", e);

            // The alarm id is the global service id with "006" appended.
            String alarmId = EnvGlobal.globalServiceId + "006";
            String targetAddrs = RabbitMqInstrument.getTargetAddrs((AbstractConnectionFactory) connectionFactory);
            RabbitMqErrorCounter.addErrorCount(targetAddrs);
            String alarmMsg = "rabbitmq has error";

            AlarmUtils.alarm(alarmId, alarmMsg, "rabbitmq", targetAddrs);
        }
        return result;
    }

    private VirtualServiceClosure genVirtualServiceClosure(Span span, Exception e) {
        VirtualServiceClosure vc = VirtualServiceMapping.mappingEventCode("rabbitmq", span.getAction(), e);
        span.setServiceIdMsgId(vc.getServiceId(), vc.getMsgId());
        return vc;
    }

    /**
     * Makes sure the bindings exist, reopens the connection if it has closed, then publishes on a
     * fresh confirm-mode channel. It returns 0 for a positive confirm or -1 for a negative one;
     * errors and a confirm timeout are thrown after the channel is aborted.
     */
    private int sendMsg(String eventStr, String exchangeType, String exchange, String queue, String routingKey, String correlationId, String autoBind, final StringBuilder chNoBuff) throws Exception {
        initBinding(exchangeType, exchange, queue, routingKey, TypeSafe.anyToBool(autoBind, true));

        // 自动重连
        if (!connection.isOpen()) {
            // Double-checked under this object's lock, so only one thread replaces the connection
            // and the others see the new volatile value.
            synchronized (this) {
                if (!connection.isOpen()) {
                    bindingMap.clear(); // 如果连接断开，必须清除binding缓存，因为要重新声明交换机和队列
                    Connection brokenConn = connection;
                    // The replacement is opened before the broken one is closed, so connection
                    // always refers to an open connection.
                    connection = connectionFactory.createConnection();
                    closeConnection(brokenConn);
                }
            }
        }

        // One non-transactional channel is opened per message and is closed or aborted below.
        Channel channel = connection.createChannel(false);
        int chNo = channel.getChannelNumber();
        chNoBuff.append(chNo);
        boolean ack;
        try {
            channel.confirmSelect(); // setup publisher-confirm

            String stressDyeing = Trace.currentStressDyeing();
            String atpId = Trace.currentAtpId();
            String mockSource = Trace.currentMockSource();
            // Properties are omitted only when correlationId is null and there are no stress, ATP
            // or mock markers. An empty correlationId takes the builder branch but sets no
            // correlation id.
            if (correlationId == null && isEmpty(stressDyeing) && isEmpty(atpId) && isEmpty(mockSource)) {
                channel.basicPublish(exchange, routingKey, null, eventStr.getBytes(StandardCharsets.UTF_8));
            } else {
                AMQP.BasicProperties.Builder b = new AMQP.BasicProperties.Builder();
                if (!isEmpty(correlationId)) {
                    b.correlationId(correlationId);
                }
                HashMap<String, Object> headers = new HashMap<>();
                if (!isEmpty(stressDyeing)) headers.put("stressDyeing", stressDyeing);
                if (!isEmpty(atpId)) headers.put("atpId", atpId);
                if (!isEmpty(mockSource)) headers.put("mockSource", mockSource);
                // Headers are attached only when at least one marker is present.
                if (!headers.isEmpty()) b.headers(headers);
                channel.basicPublish(exchange, routingKey, b.build(), eventStr.getBytes(StandardCharsets.UTF_8));
            }

            // With the RabbitMQ client, a confirm that does not arrive within 500 ms throws
            // TimeoutException, which the catch below handles.
            ack = channel.waitForConfirms(500L); // returns true if all messages have been acked by the broker
            if (!ack) {
                log.error("send message failed: {}", eventStr);
                try {
                    // A negatively confirmed channel is aborted rather than closed, and abort
                    // errors are only logged.
                    channel.abort();
                } catch (Exception e1) {
                    log.error("abort exception", e1);
                }
            } else {
                try {
                    channel.close();
                } catch (Exception e2) {
                    log.error("close exception", e2);
                }
            }
        } catch (Exception e) {
            // The channel is aborted and the exception rethrown, so send records the failure and
            // returns -1.
            try {
                channel.abort();
            } catch (Exception e1) {
                log.error("abort exception", e1);
            }
            throw e;
        }

        return ack ? 0 : -1;
    }

    /**
     * Guards the send result: a failure while reporting or audit-logging is only logged.
     */
    private void log(VirtualServiceClosure vc, Span span, TraceContext ctx, String exchange, String routingKey, String event, int result, Exception e, String chNo) {
        try {
            logInternal(vc, span, ctx, exchange, routingKey, event, result, e, chNo);
        } catch (Exception e2) {
            log.error("logInternal exception", e2);
        }
    }

    /**
     * Always checks for a slow send and reports timing to monitoring. It writes an MQ audit line
     * only when MQ auditing is enabled.
     */
    private void logInternal(VirtualServiceClosure vc, Span span, TraceContext ctx, String exchange, String routingKey, String event, int result, Exception e, String chNo) {
        RpcMeta.Trace trace = ctx.getTrace();
        long duration = span.getTimeUsedMicros(); // 耗时,微妙
        String traceId = trace.getTraceId();
        // With slowMqMillis of 200, any send lasting 200,000 µs or more is logged as slow.
        if (duration >= SlowConfig.slowMqMillis * 1000L) { // 从毫秒转成微秒比较
            log.warn("slow mq: ts=" + duration + ", traceId=" + traceId);
        }
        long responseTimeMicros = AsyncAuditLog.nowTs(ctx, span); // 响应时间，微妙
        vc.setTimeUsedMicros(duration).setResponseTimeMicros(responseTimeMicros);
        vc.setStressAndAtp(ctx.getTrace());
        ReportUtils.report(vc);

        if (!AsyncAuditLog.isMqEnabled()) {
            return;
        }
        String timestamp = AsyncAuditLog.now(ctx, span);
        String connId = genConnId();
        // This is the counter's current value, which can differ from the seq inside the event.
        int sequence = seq.get();
        if (Mocked.get()) {
            connId = "mock_conn:0:0";
        }
        String spanId = span.getSpanId();
        int serviceId = vc.getServiceId();
        int msgId = vc.getMsgId();
        int retCode = vc.getRetCode();
        String serviceNameMsgName = "RABBITMQ." + span.getAction();
        // The event text goes through escapeText with LogConfig.mqLogMaxChars.
        String reqParams = "event:" + AsyncAuditLog.escapeText(event, LogConfig.mqLogMaxChars);
        String resParams = genResParams(e);
        // Fields are joined by "^", for example "exchange:ex^routingKey:rk^chNo:3" followed by any
        // retry, stress, mock and ATP entries.
        StringBuilder extraInfo = new StringBuilder();
        extraInfo.append(genExchangeName(exchange, routingKey));
        if (EnvDyeing.isEnabled("rabbitmq")) {
            if (extraInfo.length() > 0) extraInfo.append("^");
            extraInfo.append("dyeing:").append(EnvDyeing.getDyeing());
        }
        if (chNo != null && !chNo.isEmpty()) {
            if (extraInfo.length() > 0) extraInfo.append("^");
            extraInfo.append("chNo:").append(chNo);
        }
        AsyncAuditLog.appendRetry(ctx, extraInfo);
        AsyncAuditLog.appendStressDyeing(ctx, extraInfo);
        AsyncAuditLog.appendMockSource(ctx, extraInfo);
        AsyncAuditLog.appendAtpId(ctx, extraInfo);
        // Thirteen fields in a fixed order, separated by a comma and three spaces.
        StringBuilder b = new StringBuilder();
        b.append(timestamp).append(",   ");
        b.append(connId).append(",   ");
        b.append(sequence).append(",   ");
        b.append(traceId).append(",   ");
        b.append(spanId).append(",   ");
        b.append(serviceId).append(",   ");
        b.append(msgId).append(",   ");
        b.append(serviceNameMsgName).append(",   ");
        b.append(retCode).append(",   ");
        b.append(duration).append(",   ");
        b.append(reqParams).append(",   ");
        b.append(resParams).append(",   ");
        b.append(extraInfo);
        AsyncAuditLog.logMq(b.toString());
    }

    private String genConnId() {
        // RabbitMq has no conn_id
        return "0.0.0.0:0:0";
    }

    private String genExchangeName(String exchange, String routingKey) {
        StringBuilder builder = new StringBuilder();
        // For exchange "ex" and routing key "rk" this yields "exchange:ex^routingKey:rk".
        builder.append("exchange:").append(exchange).append("^").append("routingKey:").append(routingKey);
        return builder.toString();
    }

    private String genResParams(Exception e) {
        // A failed send records its escaped exception message; a success leaves the response
        // empty.
        if (e != null) {
            String s = AsyncAuditLog.escapeText(e.getMessage());
            return "exception:" + s;
        }
        return "";
    }

    /**
     * Counts from 1, and the value 10,000,000 itself is still returned. The compare-and-set then
     * resets the counter to 0 so the next call yields 1, but only if no other thread has moved it
     * since; otherwise a later call at or above the limit resets it.
     */
    private String generateSeq() {
        int sequence = seq.incrementAndGet();
        if (sequence >= 10000000) {
            seq.compareAndSet(sequence, 0);
        }
        return String.valueOf(sequence);
    }

    private boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    @Override
    public void dump(Map<String, Object> map) {
        map.put("eventbus_rabbitmq_pool.poolSize", threadPoolExecutor.getPoolSize());
        map.put("eventbus_rabbitmq_pool.activeCount", threadPoolExecutor.getActiveCount());
        map.put("eventbus_rabbitmq_pool.queueSize", queueSize);
        map.put("eventbus_rabbitmq_pool.waitingInQueue", threadPoolExecutor.getQueue().size());
        map.put("eventbus_rabbitmq_pool.lastWaitMicros", poolLastWaitMicros);
    }
}
