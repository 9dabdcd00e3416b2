/*
 * Wraps each RabbitTemplate send or convertAndSend in around advice. The advice reads the
 * exchange, routing key and payload from the call's named parameters, then either takes a mock
 * answer or makes the real send, dyeing the names first when dyeing is enabled. However the call
 * ends, done stops the client span and, only for a failed real send, counts the error and raises
 * the alarm. logInternal then reports the call and writes one audit line. The sequence counter is
 * the only state shared across calls, and dyeing may change the template's routing key in place.
 */
package com.garnovel.common.mq;

import com.garnovel.common.auditlog.AsyncAuditLog;
import com.garnovel.common.auditlog.LogConfig;
import com.garnovel.common.auditlog.SlowConfig;
import com.garnovel.common.envconfig.EnvDyeing;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.envconfig.VirtualServiceMapping;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.bootstrap.spring.ReportUtils;
import krpc.rpc.core.VirtualServiceClosure;
import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Span;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.CodeSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * Every send and convertAndSend of a RabbitTemplate bean (called from outside the template): a
 * mocked answer when the service's MockPlugin has one (RabbitMqMockUtils, "rabbitmq.<method>"),
 * the exchange and routing key dyed when dyeing is on for rabbitmq (the queues, exchanges and
 * bindings are dyed where they are declared, RabbitMqInstrument), a client span, one audit line,
 * the report, a slow-call warning, and on a failed real send an error count for the health check
 * (RabbitMqErrorCounter, by the broker addresses) and an alarm.
 */
@Aspect
public class RabbitMqAuditSendAspect {
    private static final Logger log = LoggerFactory.getLogger(RabbitMqAuditSendAspect.class);

    /**
     * Numbers the audit lines. It is shared by all threads, so it is atomic, and logInternal wraps
     * it back to 0.
     */
    private final AtomicInteger seq = new AtomicInteger(0);

    @Around("execution(* org.springframework.amqp.rabbit.core.RabbitTemplate.send(..))"
            + " || execution(* org.springframework.amqp.rabbit.core.RabbitTemplate.convertAndSend(..))")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        RabbitTemplate template = (RabbitTemplate) joinPoint.getTarget();
        String method = joinPoint.getSignature().getName();
        String msgName = method.toLowerCase();
        // Arguments are found by parameter name, not position, because the send and convertAndSend
        // overloads place exchange, routingKey and the payload differently. A payload named
        // message (send) or object (convertAndSend) becomes the audited data.
        String[] names = ((CodeSignature) joinPoint.getSignature()).getParameterNames();
        Object[] args = joinPoint.getArgs();
        String exchange = null;
        String routingKey = null;
        Object data = null;
        for (int i = 0; i < names.length; i++) {
            switch (names[i]) {
                case "exchange":
                    exchange = (String) args[i];
                    break;
                case "routingKey":
                    routingKey = (String) args[i];
                    break;
                case "message":
                case "object":
                    data = args[i];
                    break;
                default:
                    break;
            }
        }
        // Overloads without an exchange or routing key use the template's defaults. These are read
        // here, before dyeing runs, so after an earlier dyed send the routing key read here is
        // already the dyed one.
        if (exchange == null) {
            exchange = template.getExchange();
        }
        if (routingKey == null) {
            routingKey = template.getRoutingKey();
        }

        // The span starts before the mock check, so mocked calls are timed and traced too. Its
        // context is kept for the audit line.
        Span span = Trace.startAsync("RABBITMQ", msgName);
        TraceContext ctx = Trace.currentContext();
        boolean mocked = false;
        try {
            Map<String, Object> mockRes;
            try {
                // A mock that throws is marked as mocked before the exception is rethrown, so done
                // neither counts it as a broker failure nor raises the alarm.
                mockRes = RabbitMqMockUtils.mock(method, joinPoint);
            } catch (RuntimeException e) {
                mocked = true;
                throw e;
            }
            Object ret = null;
            if (mockRes != null) {
                mocked = true;
            } else {
                // dyeing rewrites args in place, so args must be passed to proceed. With dyeing
                // off, the call proceeds with its original arguments. A mocked call never reaches
                // the template and returns null.
                ret = dyeing(template, names, args) ? joinPoint.proceed(args) : joinPoint.proceed();
            }
            // done runs here on success and in the catch on failure. It handles its own
            // exceptions, so the caller still gets the send's result or the original exception.
            done(template, span, ctx, msgName, exchange, routingKey, data, null, mocked);
            return ret;
        } catch (Throwable e) {
            done(template, span, ctx, msgName, exchange, routingKey, data, e, mocked);
            throw e;
        }
    }

    /**
     * Dyes a non-empty exchange and a literal routing key given as parameters, else the template's
     * own; the default exchange ("") stays as it is. Dyeing a dyed name leaves it as it is.
     */
    static boolean dyeing(RabbitTemplate template, String[] names, Object[] args) {
        // Returning false with nothing changed tells around to proceed with the original
        // arguments.
        if (!EnvDyeing.isEnabled("rabbitmq")) {
            return false;
        }
        boolean exchangeGiven = false;
        boolean routingKeyGiven = false;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals("exchange")) {
                exchangeGiven = true;
                // Null and empty arguments are skipped; the empty exchange is the broker's default
                // exchange.
                if (args[i] != null && !((String) args[i]).isEmpty()) {
                    args[i] = RabbitMqDyeing.dyeingName(args[i]);
                }
            } else if (names[i].equals("routingKey")) {
                routingKeyGiven = true;
                if (args[i] != null && !((String) args[i]).isEmpty()) {
                    args[i] = RabbitMqDyeing.dyeingRoutingKey(args[i]);
                }
            }
        }
        if (!exchangeGiven) {
            RabbitMqInstrument.dyeingExchange(template);
        }
        String defaultKey = template.getRoutingKey();
        // With no routing key among the parameters, the template's own key is dyed and stored back
        // on the template, so it stays dyed for later calls. A null or empty default is left
        // alone.
        if (!routingKeyGiven && defaultKey != null && !defaultKey.isEmpty()) {
            template.setRoutingKey((String) RabbitMqDyeing.dyeingRoutingKey(defaultKey));
        }
        return true;
    }

    private void done(RabbitTemplate template, Span span, TraceContext ctx, String msgName, String exchange, String routingKey,
            Object data, Throwable e, boolean mocked) {
        try {
            // The closure carries the virtual service id, message id and the return code derived
            // from the error. The span, the report and the audit line all use it.
            VirtualServiceClosure vc = VirtualServiceMapping.mapping("rabbitmq", msgName, e);
            span.setServiceIdMsgId(vc.getServiceId(), vc.getMsgId());
            span.stop(e == null);
            // Only failed real sends reach the error counter and the alarm. The counter key is the
            // template's broker addresses.
            if (e != null && !mocked) {
                String addrs = RabbitMqInstrument.getTargetAddrs(template);
                log.error("rabbitmq send failed, exchange=" + exchange + ", routingKey=" + routingKey + ", addrs=" + addrs, e);
                RabbitMqErrorCounter.addErrorCount(addrs);
                AlarmUtils.alarm(EnvGlobal.globalServiceId + "006", "rabbitmq has error", "rabbitmq", addrs);
            }
            logInternal(vc, span, ctx, msgName, exchange, routingKey, data, e, mocked);
        } catch (Exception ex) {
            log.error("logInternal exception", ex);
        }
    }

    private void logInternal(VirtualServiceClosure vc, Span span, TraceContext ctx, String msgName, String exchange, String routingKey,
            Object data, Throwable e, boolean mocked) {
        RpcMeta.Trace trace = ctx.getTrace();
        long duration = span.getTimeUsedMicros();
        String traceId = trace.getTraceId();
        // slowMqMillis is in milliseconds and duration in microseconds; for example, 500 ms gives
        // a threshold of 500000 µs.
        if (duration >= SlowConfig.slowMqMillis * 1000L) {
            log.warn("slow mq: ts=" + duration + ", traceId=" + traceId);
        }
        vc.setTimeUsedMicros(duration).setResponseTimeMicros(AsyncAuditLog.nowTs(ctx, span));
        vc.setStressAndAtp(trace);
        // The report is made for every call, before the audit switch is checked, so it still
        // happens when MQ audit logging is off.
        ReportUtils.report(vc);

        if (!AsyncAuditLog.isMqEnabled()) {
            return;
        }
        int sequence = seq.incrementAndGet();
        // Wraps the counter. The thread that gets 10000000 logs that number and resets the counter
        // to 0, so the next line gets 1. If another thread has already incremented past it,
        // compareAndSet fails, and the thread holding the new value, also at or above the limit,
        // resets it instead.
        if (sequence >= 10000000) {
            seq.compareAndSet(sequence, 0);
        }

        StringBuilder extraInfo = new StringBuilder();
        extraInfo.append("exchange:").append(AsyncAuditLog.escapeText(exchange))
                .append("^routingKey:").append(AsyncAuditLog.escapeText(routingKey));
        if (EnvDyeing.isEnabled("rabbitmq")) {
            AsyncAuditLog.appendKeyValue("dyeing", EnvDyeing.getDyeing(), extraInfo);
        }
        AsyncAuditLog.appendRetry(ctx, extraInfo);
        AsyncAuditLog.appendStressDyeing(ctx, extraInfo);
        AsyncAuditLog.appendMockSource(ctx, extraInfo);
        AsyncAuditLog.appendAtpId(ctx, extraInfo);

        StringBuilder b = new StringBuilder();
        // Fields are joined by a comma and three spaces in a fixed order. The address column is a
        // fixed placeholder, with mock_conn marking mocked calls.
        b.append(AsyncAuditLog.now(ctx, span)).append(",   ");
        b.append(mocked ? "mock_conn:0:0" : "0.0.0.0:0:0").append(",   ");
        b.append(sequence).append(",   ");
        b.append(traceId).append(",   ");
        b.append(span.getSpanId()).append(",   ");
        b.append(vc.getServiceId()).append(",   ");
        b.append(vc.getMsgId()).append(",   ");
        b.append("RABBITMQ.").append(msgName).append(",   ");
        b.append(vc.getRetCode()).append(",   ");
        b.append(duration).append(",   ");
        b.append("message:").append(AsyncAuditLog.escapeText(text(data), LogConfig.mqLogMaxChars)).append(",   ");
        // The exception column is written empty when there is no error, so later columns keep
        // their places.
        b.append(e != null ? "exception:" + AsyncAuditLog.escapeText(e.getMessage()) : "").append(",   ");
        b.append(extraInfo);
        AsyncAuditLog.logMq(b.toString());
    }

    /**
     * A Message's body as UTF-8 text, anything else as AsyncAuditLog writes it.
     */
    static String text(Object data) {
        // send passes a Message, whose raw body is decoded here; convertAndSend passes the object
        // before conversion.
        if (data instanceof Message) {
            byte[] body = ((Message) data).getBody();
            return body == null ? "" : new String(body, StandardCharsets.UTF_8);
        }
        return AsyncAuditLog.toText(data);
    }
}
