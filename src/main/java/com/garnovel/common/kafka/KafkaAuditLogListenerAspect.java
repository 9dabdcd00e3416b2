/*
 * Wraps each Kafka listener call in server-side tracing and audit logging. around finds the
 * ConsumerRecord argument, names the call by its lower-cased topic, and maps that name to service
 * and msg ids. It then starts the server span and publishes a ServerContext before the listener
 * runs. After the listener returns or throws, the span is stopped with the result code, and log
 * hands off to logInternal, which reports the call and writes the audit line. The caller's trace
 * context is put back last, and the seq counter is shared by every listener thread this aspect
 * instance serves.
 */
package com.garnovel.common.kafka;

import com.garnovel.common.auditlog.AsyncAuditLog;
import com.garnovel.common.auditlog.AsyncAuditLogPool;
import com.garnovel.common.auditlog.LogConfig;
import com.garnovel.common.envconfig.VirtualServiceMapping;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import krpc.common.RetCodes;
import krpc.rpc.bootstrap.spring.ReportUtils;
import krpc.rpc.core.ServerContext;
import krpc.rpc.core.ServerContextData;
import krpc.rpc.core.VirtualServiceClosure;
import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Span;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.annotation.KafkaListener;

/**
 * Every @KafkaListener method of a bean runs as a server call: a new trace (its stress dyeing,
 * atp id and mock source taken from the record's headers, KafkaDyeing), a KAFKASERVER span named
 * by the topic, a ServerContext for the call, and one audit line in "auditlog.server" with the
 * report. The headers are read from a ConsumerRecord parameter; a listener that takes only the
 * payload gets a plain new trace, named by the first topic of its annotation.
 */
@Aspect
public class KafkaAuditLogListenerAspect {
	private static final Logger log = LoggerFactory.getLogger(KafkaAuditLogListenerAspect.class);
	private static final Logger serverLog = LoggerFactory.getLogger("auditlog.server");

	private final AtomicInteger seq = new AtomicInteger(0);

	@Around("@annotation(org.springframework.kafka.annotation.KafkaListener)")
	public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
		// Only the first ConsumerRecord argument is used; a batch listener that takes a List of
		// records finds none and is treated like a payload-only listener.
		ConsumerRecord<?, ?> record = null;
		for (Object a : joinPoint.getArgs()) {
			if (a instanceof ConsumerRecord) {
				record = (ConsumerRecord<?, ?>) a;
				break;
			}
		}
		// Lower-cased: for example, topic "Order-Events" becomes action "order-events", which keys
		// the msg-id mapping and names the span and the audit line.
		String action = (record != null ? record.topic() : annotatedTopic(joinPoint)).toLowerCase();

		// Captured before startForServer replaces the current context, and restored in the finally
		// block.
		TraceContext old = Trace.currentContext();
		VirtualServiceClosure vc = VirtualServiceMapping.mappingServerMsgId("kafkaserver", action);
		RpcMeta.Trace rpcTrace = AsyncAuditLog.newServerTrace("0.0.0.0:0", null);
		Span span = Trace.startForServer(rpcTrace, "KAFKASERVER", action, vc.getServiceId(), vc.getMsgId());
		TraceContext ctx = Trace.currentContext();
		if (record != null) {
			// Runs after startForServer, so the record's markers are applied while this call's
			// context is current, not the saved one.
			KafkaDyeing.updateStressContext(record);
		}
		vc.setTraceId(ctx.getTrace().getTraceId());

		// Wraps near ten million. The call that draws 10000000 still uses it, then resets the
		// counter to 0, so the next call draws 1. compareAndSet resets only if no other thread has
		// moved the counter on; if one has, the counter keeps rising and the next draw at or above
		// the limit tries again.
		int sequence = seq.incrementAndGet();
		if (sequence >= 10000000) {
			seq.compareAndSet(sequence, 0);
		}
		RpcMeta meta = RpcMeta.newBuilder().setSequence(sequence).setDirection(RpcMeta.Direction.REQUEST).setTrace(ctx.getTrace()).build();
		// The connId is fixed for consumed records and appears as the connection column of the
		// audit line.
		ServerContextData sctx = new ServerContextData("0.0.0.0:0:0", meta, ctx);
		ServerContext.set(sctx);
		try {
			Object ret = joinPoint.proceed();
			// The span is stopped before log, so its time used is final when logInternal reads it.
			ctx.stopForServer(0);
			log(vc, span, sctx, action, record, joinPoint, ret, null);
			return ret;
		} catch (Throwable e) {
			// The exception's ret code goes on vc so both the report and the audit line carry it;
			// the original throwable is rethrown so the container's own error handling still sees
			// it.
			vc.setRetCode(RetCodes.getExceptionRetCode(e));
			ctx.stopForServer(vc.getRetCode());
			log(vc, span, sctx, action, record, joinPoint, null, e);
			throw e;
		} finally {
			// the listener thread goes back to the container as it came
			ServerContext.remove();
			Trace.restoreContext(old);
		}
	}

	/**
	 * With no topics in the annotation, as with a listener given only topicPattern or
	 * topicPartitions, the name falls back to class and method, such as "OrderListener.onMessage",
	 * which around later lower-cases.
	 */
	static String annotatedTopic(ProceedingJoinPoint joinPoint) {
		Method m = ((MethodSignature) joinPoint.getSignature()).getMethod();
		KafkaListener a = m.getAnnotation(KafkaListener.class);
		if (a != null && a.topics().length > 0) {
			return a.topics()[0];
		}
		return m.getDeclaringClass().getSimpleName() + "." + m.getName();
	}

	private void log(VirtualServiceClosure vc, Span span, ServerContextData sctx, String action, ConsumerRecord<?, ?> record,
		ProceedingJoinPoint joinPoint, Object ret, Throwable e) {
		// A failure while reporting or logging is only logged, so it never replaces the listener's
		// return value or exception; Errors still pass through.
		try {
			logInternal(vc, span, sctx, action, record, joinPoint, ret, e);
		} catch (Exception ex) {
			log.error("logInternal exception", ex);
		}
	}

	private void logInternal(VirtualServiceClosure vc, Span span, ServerContextData sctx, String action, ConsumerRecord<?, ?> record,
		ProceedingJoinPoint joinPoint, Object ret, Throwable e) {
		TraceContext ctx = sctx.getTraceContext();
		long duration = span.getTimeUsedMicros();
		vc.setTimeUsedMicros(duration).setResponseTimeMicros(AsyncAuditLog.nowTs(ctx, span));
		vc.setStressAndAtp(ctx.getTrace());
		ReportUtils.report(vc);

		// The report above is sent in every case; the audit line is built only when the mq audit
		// log is on.
		if (!AsyncAuditLog.isMqEnabled()) {
			return;
		}
		Object[] args = joinPoint.getArgs();
		// With a record the data is its value; otherwise it is the first argument.
		Object data = record != null ? record.value() : (args.length > 0 ? args[0] : null);

		StringBuilder extraInfo = new StringBuilder();
		if (record != null) {
			AsyncAuditLog.appendKeyValue("topic", record.topic(), extraInfo);
			AsyncAuditLog.appendKeyValue("partition", String.valueOf(record.partition()), extraInfo);
			AsyncAuditLog.appendKeyValue("offset", String.valueOf(record.offset()), extraInfo);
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
		line.append("KAFKASERVER.").append(action).append(",   ");
		line.append(vc.getRetCode()).append(",   ");
		line.append(duration).append(",   ");
		line.append("data:").append(AsyncAuditLog.toTextAndEscape(data, LogConfig.kafkaLogMaxChars)).append(",   ");
		// A void listener or a null result leaves this field empty, but the separator is still
		// written, so every line keeps the same columns.
		line.append(e != null ? "exception:" + AsyncAuditLog.escapeText(e.getMessage())
			: ret != null ? "ret:" + AsyncAuditLog.toTextAndEscape(ret, LogConfig.kafkaLogMaxChars) : "").append(",   ");
		line.append(extraInfo);
		AsyncAuditLogPool.asyncLog(serverLog, line.toString(), true);
	}
}
