/*
 * Builds one audit line for each intercepted Mongo call. format first records timing on the krpc
 * closure, reports it, and warns on slow calls. Only when Mongo logging is enabled does it go on
 * to join trace ids, a wrapping sequence number, the service and message ids, the converted
 * arguments and result, and extra tags into one comma-separated record. Argument and result text
 * come from converters that the shared ConverterContext picks by method name and types.
 */
package com.garnovel.common.mongo;

import com.garnovel.common.auditlog.AsyncAuditLog;
import com.garnovel.common.auditlog.LogConfig;
import com.garnovel.common.auditlog.SlowConfig;
import com.garnovel.common.envconfig.EnvDyeing;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import krpc.rpc.bootstrap.spring.ReportUtils;
import krpc.rpc.core.VirtualServiceClosure;
import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Span;
import krpc.trace.TraceContext;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.converter.Converter;

public class MongoLogFormat {
	private static final Logger LOGGER = LoggerFactory.getLogger(MongoLogFormat.class);

	private String logType;
	/**
	 * Shared by every thread that uses this instance; it wraps back to 0 so the logged number
	 * stays below about ten million.
	 */
	private AtomicInteger seq;
	private ConverterContext converterContext;


	public MongoLogFormat(String logType, ConverterContext converterContext) {
		this.seq = new AtomicInteger(0);
		this.logType = logType;
		this.converterContext = converterContext;
	}


	public String format(
			VirtualServiceClosure vc,
			Span span,
			String collectionName,
			TraceContext ctx,
			ProceedingJoinPoint joinPoint,
			Object res,
			Throwable throwable)
	{
		RpcMeta.Trace trace = ctx.getTrace();
		long duration = span.getTimeUsedMicros();
		String traceId = trace.getTraceId();
		long responseTimeMicros = AsyncAuditLog.nowTs(ctx, span);
		// Timing and reporting happen before the enabled check, so metrics are sent even when
		// format returns null.
		vc.setTimeUsedMicros(duration).setResponseTimeMicros(responseTimeMicros);
		vc.setStressAndAtp(ctx.getTrace());
		ReportUtils.report(vc);

		// duration is in microseconds and the setting is in milliseconds, so a setting of 200
		// means a threshold of 200000 µs.
		if (duration >= SlowConfig.slowMongoMillis*1000) {
			LOGGER.warn("slow mongo: ts=" + duration + ", traceId=" + traceId);
		}

		if (!AsyncAuditLog.isMongoEnabled()) {
			return null;
		}


		String timestamp = AsyncAuditLog.now(ctx, span);
		String connId = "0.0.0.0:0:0";

		int sequence = seq.incrementAndGet();
		// At 10,000,000 the counter is reset to 0. compareAndSet succeeds only if no other thread
		// has moved it since; otherwise that thread's own call, which also sees a value at or
		// above the limit, tries the reset.
		if (sequence >= 10000000) {
			seq.compareAndSet(sequence, 0);
		}

		String serviceNameMsgName = logType + "." + vc.getMsgName();
		String spanId = span.getSpanId();
		int serviceId = vc.getServiceId();
		int msgId = vc.getMsgId();
		int retCode = vc.getRetCode();

		MethodSignature signature = (MethodSignature)joinPoint.getSignature();
		String[] paramNames = signature.getParameterNames();
		Method method = signature.getMethod();
		String reqParams = buildReqContent(method, paramNames, joinPoint.getArgs());
		String resParams = buildResContent(method, res, throwable);

		// Tags are joined with '^': the collection name first, then the env dyeing tag, then the
		// retry, stress, mock and ATP tags that AsyncAuditLog adds.
		StringBuilder extraInfo = new StringBuilder();
		if (!collectionName.isEmpty()) {
			if (extraInfo.length() > 0) extraInfo.append("^");
			extraInfo.append("collectionName:").append(collectionName);
		}
		if (EnvDyeing.isEnabled("mongo")) {
			if (extraInfo.length() > 0) extraInfo.append("^");
			extraInfo.append("dyeing:").append(EnvDyeing.getDyeing());
		}

		AsyncAuditLog.appendRetry(ctx, extraInfo);
		AsyncAuditLog.appendStressDyeing(ctx, extraInfo);
		AsyncAuditLog.appendMockSource(ctx, extraInfo);
		AsyncAuditLog.appendAtpId(ctx, extraInfo);

		// Fields are separated by a comma and three spaces, always in this order.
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
		return b.toString();
	}


	/**
	 * Writes each argument as name:text followed by '^'; paramNames, args and the parameter types
	 * line up by index. A null argument, or one with no converter, still adds its '^', so args
	 * (id, null) give "id:<text>^" once the last '^' is cut.
	 */
	private String buildReqContent(Method method, String[] paramNames, Object[] args) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < args.length; ++i) {
			String paramName = paramNames[i];
			Object arg = args[i];
			if (arg != null && !(arg instanceof Void)) {
				Class<?> argType = method.getParameterTypes()[i];
				Class<?> actualType = arg.getClass();
				// The converter is chosen by method name, declared type and runtime type; when
				// none is found, only the separator is written.
				Converter<Object, String> converter = this.converterContext.getReqConverter(method.getName(), argType, actualType);
				if (converter != null) {
					b.append(paramName).append(":").append(AsyncAuditLog.escapeText(converter.convert(arg)));
				}
			}
			b.append("^");
		}
		// Cuts the final '^'; with no arguments the string stays empty.
		if (b.length() > 0) {
			b.setLength(b.length() - 1);
		}
		return AsyncAuditLog.escapeText(b.toString(), LogConfig.mongoLogMaxChars);
	}

	@SuppressWarnings("unchecked")
	public String buildResContent(Method method, Object res, Throwable throwable) {
		// A thrown error takes priority over any result, and only its message is logged.
		if (throwable != null) {
			return "exception:" + throwable.getMessage();
		}
		if (res == null || res instanceof Void) {
			return "";
		}
		Converter<Object, String> resConverter = this.converterContext.getResConverter(method.getName(), res.getClass());
		return "result:" + AsyncAuditLog.escapeText(resConverter.convert(res), LogConfig.mongoLogMaxChars);
	}

}
