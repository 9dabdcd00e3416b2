package com.garnovel.common.kafka;

import com.garnovel.common.auditlog.AsyncAuditLog;
import com.garnovel.common.auditlog.LogConfig;
import com.garnovel.common.auditlog.SlowConfig;
import com.garnovel.common.envconfig.EnvDyeing;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.envconfig.VirtualServiceMapping;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.bootstrap.spring.ReportUtils;
import krpc.rpc.core.VirtualServiceClosure;
import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Span;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.CodeSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFuture;

/**
 * Every send of a KafkaTemplate bean (send and sendDefault, called from outside the template):
 * a mocked answer when the service's MockPlugin has one (KafkaMockUtils), the topic dyed when
 * dyeing is on for kafka, a client span, and when the send completes (the template's future) one
 * audit line, the report, a slow-call warning, and on a failed real send an error count for the
 * health check (KafkaErrorCounter) and an alarm.
 *
 * The name of the call is the one a caller put in KafkaSendTypeHolder (the event bus:
 * "sendbyeventbus.<eventCode>"), else the template method's ("send", "senddefault"); the mock
 * names are "kafka.<type>" and "kafka.<type>.<eventCode>" with the type before the first dot.
 */
@Aspect
public class KafkaAuditLogSendAspect {
	private static final Logger log = LoggerFactory.getLogger(KafkaAuditLogSendAspect.class);

	private final AtomicInteger seq = new AtomicInteger(0);

	@Around("execution(* org.springframework.kafka.core.KafkaTemplate.send(..))"
		+ " || execution(* org.springframework.kafka.core.KafkaTemplate.sendDefault(..))")
	public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
		// The holder is set by the caller for this send only.
		String sendType = KafkaSendTypeHolder.sendType.get();
		KafkaSendTypeHolder.sendType.remove();
		String method = joinPoint.getSignature().getName();
		String msgName = (sendType == null || sendType.isEmpty() ? method : sendType).toLowerCase();
		int p = msgName.indexOf('.');
		String mockType = p > 0 ? msgName.substring(0, p) : msgName;

		KafkaTemplate<?, ?> template = (KafkaTemplate<?, ?>) joinPoint.getTarget();
		String[] names = ((CodeSignature) joinPoint.getSignature()).getParameterNames();
		Object[] args = joinPoint.getArgs();
		String topic = KafkaMockUtils.getTopic(names, args);
		if ((topic == null || topic.isEmpty()) && method.equals("sendDefault")) {
			topic = template.getDefaultTopic();
		}
		Object data = KafkaMockUtils.getData(names, args);

		Span span = Trace.startAsync("KAFKA", msgName);
		TraceContext ctx = Trace.currentContext();
		Call call = new Call(template, span, ctx, msgName, topic, data);

		ListenableFuture<?> future;
		try {
			future = KafkaMockUtils.mock(mockType, joinPoint);
		} catch (RuntimeException e) {
			// a mocked exception: the call fails, the broker is not counted
			call.mocked = true;
			call.done(null, e);
			throw e;
		}
		if (future != null) {
			call.mocked = true;
		} else {
			try {
				future = (ListenableFuture<?>) (dyeingTopic(names, args) ? joinPoint.proceed(args) : joinPoint.proceed());
			} catch (Throwable e) {
				call.done(null, e);
				throw e;
			}
		}
		future.addCallback(r -> call.done(r, null), e -> call.done(null, e));
		return future;
	}

	/**
	 * Dyes a topic given as a parameter; the topic of a record or message is dyed when the record
	 * is built (KafkaInstrument). Dyeing a dyed name leaves it as it is.
	 */
	static boolean dyeingTopic(String[] names, Object[] args) {
		if (!EnvDyeing.isEnabled("kafka")) {
			return false;
		}
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals("topic") && args[i] != null) {
				args[i] = KafkaDyeing.dyeingTopicName(args[i]);
				return true;
			}
		}
		return false;
	}

	/**
	 * Comma-separated bootstrap servers of the template, e.g. "127.0.0.1:9092".
	 */
	static String getTargetAddrs(KafkaTemplate<?, ?> template) {
		try {
			Object v = template.getProducerFactory().getConfigurationProperties().get(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG);
			if (v instanceof Collection) {
				return ((Collection<?>) v).stream().map(String::valueOf).collect(Collectors.joining(","));
			}
			return v == null ? "unknown" : String.valueOf(v);
		} catch (Exception e) {
			return "unknown";
		}
	}

	/**
	 * One send: finished once, on the thread that completes the template's future, under the
	 * sender's trace.
	 */
	class Call {
		final KafkaTemplate<?, ?> template;
		final Span span;
		final TraceContext ctx;
		final String msgName;
		final String topic;
		final Object data;
		boolean mocked;

		Call(KafkaTemplate<?, ?> template, Span span, TraceContext ctx, String msgName, String topic, Object data) {
			this.template = template;
			this.span = span;
			this.ctx = ctx;
			this.msgName = msgName;
			this.topic = topic;
			this.data = data;
		}

		void done(Object result, Throwable e) {
			TraceContext old = Trace.currentContext();
			Trace.restoreContext(ctx);
			try {
				VirtualServiceClosure vc = VirtualServiceMapping.mappingEventCode("kafka", msgName, e);
				span.setServiceIdMsgId(vc.getServiceId(), vc.getMsgId());
				span.stop(e == null);
				if (e != null && !mocked) {
					String addrs = getTargetAddrs(template);
					log.error("kafka send failed, topic=" + topic + ", addrs=" + addrs, e);
					KafkaErrorCounter.addErrorCount(addrs);
					AlarmUtils.alarm(EnvGlobal.globalServiceId + "008", "kafka has error", "kafka", addrs);
				}
				logInternal(vc, result, e);
			} catch (Exception ex) {
				log.error("logInternal exception", ex);
			} finally {
				Trace.restoreContext(old);
			}
		}

		void logInternal(VirtualServiceClosure vc, Object result, Throwable e) {
			RpcMeta.Trace trace = ctx.getTrace();
			long duration = span.getTimeUsedMicros();
			String traceId = trace.getTraceId();
			if (duration >= SlowConfig.slowKafkaMillis * 1000L) {
				log.warn("slow kafka: ts=" + duration + ", traceId=" + traceId);
			}
			vc.setTimeUsedMicros(duration).setResponseTimeMicros(AsyncAuditLog.nowTs(ctx, span));
			vc.setStressAndAtp(trace);
			ReportUtils.report(vc);

			if (!AsyncAuditLog.isMqEnabled()) {
				return;
			}
			int sequence = seq.incrementAndGet();
			if (sequence >= 10000000) {
				seq.compareAndSet(sequence, 0);
			}

			StringBuilder extraInfo = new StringBuilder();
			AsyncAuditLog.appendKeyValue("topic", topic, extraInfo);
			if (EnvDyeing.isEnabled("kafka")) {
				AsyncAuditLog.appendKeyValue("dyeing", EnvDyeing.getDyeing(), extraInfo);
			}
			AsyncAuditLog.appendRetry(ctx, extraInfo);
			AsyncAuditLog.appendStressDyeing(ctx, extraInfo);
			AsyncAuditLog.appendMockSource(ctx, extraInfo);
			AsyncAuditLog.appendAtpId(ctx, extraInfo);

			StringBuilder b = new StringBuilder();
			b.append(AsyncAuditLog.now(ctx, span)).append(",   ");
			b.append(mocked ? "mock_conn:0:0" : "0.0.0.0:0:0").append(",   ");
			b.append(sequence).append(",   ");
			b.append(traceId).append(",   ");
			b.append(span.getSpanId()).append(",   ");
			b.append(vc.getServiceId()).append(",   ");
			b.append(vc.getMsgId()).append(",   ");
			b.append("KAFKA.").append(msgName).append(",   ");
			b.append(vc.getRetCode()).append(",   ");
			b.append(duration).append(",   ");
			b.append("data:").append(AsyncAuditLog.toTextAndEscape(data, LogConfig.kafkaLogMaxChars)).append(",   ");
			b.append(genResParams(result, e)).append(",   ");
			b.append(extraInfo);
			AsyncAuditLog.logMq(b.toString());
		}

		String genResParams(Object result, Throwable e) {
			if (e != null) {
				return "exception:" + AsyncAuditLog.escapeText(e.getMessage());
			}
			if (result instanceof SendResult) {
				RecordMetadata m = ((SendResult<?, ?>) result).getRecordMetadata();
				if (m != null) {
					return "partition:" + m.partition() + "^offset:" + m.offset();
				}
			}
			return "";
		}
	}
}
