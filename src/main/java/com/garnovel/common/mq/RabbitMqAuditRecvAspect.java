/*
 * Wraps each RabbitMQ listener call in server-side tracing and audit logging. around takes the
 * first Message argument and names the call by its lower-cased consumer queue, or by class and
 * method. It copies the sender's markers onto a fresh trace with updateStressContext and starts
 * the server span on that trace. While the listener runs, a ServerContext holds a sequence from
 * the shared seq counter. Afterwards the span is stopped with the result code, log passes to
 * logInternal, which reports the call and, when the mq audit log is on, writes one line, and the
 * thread's earlier trace context is restored last.
 */
package com.garnovel.common.mq;

import com.garnovel.common.auditlog.AsyncAuditLog;
import com.garnovel.common.auditlog.AsyncAuditLogPool;
import com.garnovel.common.auditlog.LogConfig;
import com.garnovel.common.envconfig.VirtualServiceMapping;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import krpc.common.RetCodes;
import krpc.rpc.bootstrap.spring.ReportUtils;
import krpc.rpc.core.ReflectionUtils;
import krpc.rpc.core.ServerContext;
import krpc.rpc.core.ServerContextData;
import krpc.rpc.core.VirtualServiceClosure;
import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Span;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;

/**
 * Every @RabbitListener method of a bean runs as a server call: a new trace (its stress dyeing,
 * atp id and mock source taken from the message's headers, RabbitMqDyeing), a RABBITMQSERVER span
 * named by the queue, a ServerContext for the call, and one audit line in "auditlog.server" with
 * the report. The headers and the queue are read from an org.springframework.amqp.core.Message
 * parameter; a listener that takes only the payload gets a plain new trace, named by its class and
 * method.
 */
@Aspect
public class RabbitMqAuditRecvAspect {
    private static final Logger log = LoggerFactory.getLogger(RabbitMqAuditRecvAspect.class);
    private static final Logger serverLog = LoggerFactory.getLogger("auditlog.server");

    private final AtomicInteger seq = new AtomicInteger(0);

    @Around("@annotation(org.springframework.amqp.rabbit.annotation.RabbitListener)")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        // The first Message argument wins; a listener that takes only a converted payload leaves
        // it null and gets an unmarked trace.
        Message message = null;
        for (Object a : joinPoint.getArgs()) {
            if (a instanceof Message) {
                message = (Message) a;
                break;
            }
        }
        // The queue needs both the message and its properties. If either, or the queue itself, is
        // null, the name falls back to methodName; for example, queue "Order.Q" gives action
        // "order.q".
        String queue = message != null && message.getMessageProperties() != null ? message.getMessageProperties().getConsumerQueue() : null;
        String action = (queue != null ? queue : methodName(joinPoint)).toLowerCase();

        TraceContext old = Trace.currentContext();
        VirtualServiceClosure vc = VirtualServiceMapping.mappingServerMsgId("rabbitmqserver", action);
        RpcMeta.Trace rpcTrace = AsyncAuditLog.newServerTrace("0.0.0.0:0", null);
        // Markers go onto the trace before startForServer, so the span starts with the
        // stress-prefixed trace id and the sender's atp id.
        if (message != null) {
            updateStressContext(rpcTrace, message);
        }
        Span span = Trace.startForServer(rpcTrace, "RABBITMQSERVER", action, vc.getServiceId(), vc.getMsgId());
        TraceContext ctx = Trace.currentContext();
        // The atp id is also tagged on the call's trace context, but only when the sender supplied
        // one.
        String atpId = ctx.getTrace().getAtpId();
        if (!atpId.isEmpty()) {
            ctx.tagForRpc("atpId", atpId);
        }
        vc.setTraceId(ctx.getTrace().getTraceId());

        // The call that draws 10000000 keeps that number and resets the counter to 0 if no other
        // thread has advanced it, so the next call draws 1; otherwise a later draw at or above the
        // limit tries the reset again.
        int sequence = seq.incrementAndGet();
        if (sequence >= 10000000) {
            seq.compareAndSet(sequence, 0);
        }
        RpcMeta meta = RpcMeta.newBuilder().setSequence(sequence).setDirection(RpcMeta.Direction.REQUEST).setTrace(ctx.getTrace()).build();
        ServerContextData sctx = new ServerContextData("0.0.0.0:0:0", meta, ctx);
        ServerContext.set(sctx);
        try {
            Object ret = joinPoint.proceed();
            // stopForServer runs before log, so logInternal reads the final time used.
            ctx.stopForServer(0);
            log(vc, span, sctx, action, message, joinPoint, ret, null);
            return ret;
        } catch (Throwable e) {
            // The ret code derived from the exception is stored on vc for the report and the audit
            // line, and the original throwable is rethrown to the container.
            vc.setRetCode(RetCodes.getExceptionRetCode(e));
            ctx.stopForServer(vc.getRetCode());
            log(vc, span, sctx, action, message, joinPoint, null, e);
            throw e;
        } finally {
            // the listener thread goes back to the container as it came
            ServerContext.remove();
            Trace.restoreContext(old);
        }
    }

    /**
     * The markers of the message's sender: stress dyeing, atp id and mock source, and the trace id
     * prefixed "stress#" (or "stressatp#" with an atp id) for a stress message, as KafkaDyeing does
     * for a record.
     */
    static void updateStressContext(RpcMeta.Trace trace, Message m) {
        // For example, trace id "abc" with a stress dyeing becomes "stress#abc", or
        // "stressatp#abc" when an atp id is present too; with no stress dyeing the id stays "abc".
        String stressDyeing = RabbitMqDyeing.getStressDyeing(m);
        String atpId = RabbitMqDyeing.getAtpId(m);
        if (!stressDyeing.isEmpty()) {
            ReflectionUtils.updateTraceId(trace, (atpId.isEmpty() ? "stress#" : "stressatp#") + trace.getTraceId());
        }
        // These three are copied whether or not the message is a stress message, so a plain
        // message can still carry an atp id or mock source into the trace.
        ReflectionUtils.updateStressDyeing(trace, stressDyeing);
        ReflectionUtils.updateAtpId(trace, atpId);
        ReflectionUtils.updateMockSource(trace, RabbitMqDyeing.getMockSource(m));
    }

    /**
     * Used when no queue is known. For example, "OrderConsumer.handle" becomes
     * "orderconsumer.handle" once around lower-cases it.
     */
    static String methodName(ProceedingJoinPoint joinPoint) {
        Method m = ((MethodSignature) joinPoint.getSignature()).getMethod();
        return m.getDeclaringClass().getSimpleName() + "." + m.getName();
    }

    private void log(VirtualServiceClosure vc, Span span, ServerContextData sctx, String action, Message message,
            ProceedingJoinPoint joinPoint, Object ret, Throwable e) {
        // Failures while reporting or logging are only logged here, so they cannot replace the
        // listener's result or exception.
        try {
            logInternal(vc, span, sctx, action, message, joinPoint, ret, e);
        } catch (Exception ex) {
            log.error("logInternal exception", ex);
        }
    }

    private void logInternal(VirtualServiceClosure vc, Span span, ServerContextData sctx, String action, Message message,
            ProceedingJoinPoint joinPoint, Object ret, Throwable e) {
        TraceContext ctx = sctx.getTraceContext();
        long duration = span.getTimeUsedMicros();
        vc.setTimeUsedMicros(duration).setResponseTimeMicros(AsyncAuditLog.nowTs(ctx, span));
        vc.setStressAndAtp(ctx.getTrace());
        ReportUtils.report(vc);

        // The report is sent first in every case; the line below is built only when the mq audit
        // log is enabled.
        if (!AsyncAuditLog.isMqEnabled()) {
            return;
        }
        Object[] args = joinPoint.getArgs();
        // With a Message, the whole object is logged, rendered by RabbitMqAuditSendAspect.text;
        // otherwise the first argument is logged.
        Object data = message != null ? message : (args.length > 0 ? args[0] : null);

        StringBuilder extraInfo = new StringBuilder();
        // Exchange and routing key are added only when the message and its properties exist.
        if (message != null && message.getMessageProperties() != null) {
            AsyncAuditLog.appendKeyValue("exchange", message.getMessageProperties().getReceivedExchange(), extraInfo);
            AsyncAuditLog.appendKeyValue("routingKey", message.getMessageProperties().getReceivedRoutingKey(), extraInfo);
        }
        AsyncAuditLog.appendTimeUsed(sctx, extraInfo, duration);
        AsyncAuditLog.appendVars(sctx, extraInfo);
        AsyncAuditLog.appendStressDyeing(ctx, extraInfo);
        AsyncAuditLog.appendMockSource(ctx, extraInfo);
        AsyncAuditLog.appendAtpId(ctx, extraInfo);

        StringBuilder line = new StringBuilder();
        line.append(AsyncAuditLog.now(ctx, span)).append(",   ");
        line.append(sctx.getConnId()).append(",   ");
        line.append(sctx.getMeta().getSequence()).append(",   ");
        line.append(ctx.getTrace().getTraceId()).append(",   ");
        line.append(span.getSpanId()).append(",   ");
        line.append(vc.getServiceId()).append(",   ");
        line.append(vc.getMsgId()).append(",   ");
        line.append("RABBITMQSERVER.").append(action).append(",   ");
        line.append(vc.getRetCode()).append(",   ");
        line.append(duration).append(",   ");
        // The text is escaped and bounded by mqLogMaxChars, so one large message does not swell
        // the line.
        line.append("message:").append(AsyncAuditLog.escapeText(RabbitMqAuditSendAspect.text(data), LogConfig.mqLogMaxChars)).append(",   ");
        // A null return leaves this field empty while its separator stays, keeping the column
        // count fixed.
        line.append(e != null ? "exception:" + AsyncAuditLog.escapeText(e.getMessage())
                : ret != null ? "ret:" + AsyncAuditLog.toTextAndEscape(ret, LogConfig.mqLogMaxChars) : "").append(",   ");
        line.append(extraInfo);
        AsyncAuditLogPool.asyncLog(serverLog, line.toString(), true);
    }
}
