/*
 * Wraps every IJobHandler.execute call so that each job run is traced and reported like an
 * incoming server request. Before the job runs, it builds a new server trace, using stress dyeing
 * from any client exchange info. It maps the handler class and method to service and message ids
 * and starts a server span. It also installs a ServerContextData on the thread. After the job
 * returns or throws, it stops the span with a return code, reports timing, and writes a
 * comma-separated audit line when xxl audit logging is enabled. Finally it removes the server
 * context and restores the previous trace context.
 */
package com.garnovel.common.xxljob;

import com.garnovel.common.auditlog.AsyncAuditLog;
import com.garnovel.common.envconfig.VirtualServiceMapping;

import java.util.concurrent.atomic.AtomicInteger;

import krpc.common.RetCodes;
import krpc.rpc.bootstrap.spring.ReportUtils;
import krpc.rpc.core.ClientContext;
import krpc.rpc.core.ClientContextExchangeInfo;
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
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 拦截 xxl-job 任务执行，记录链路追踪和审计日志
 */
@Aspect
public class XxlAuditLogListenerAspect {
	private static final Logger log = LoggerFactory.getLogger(XxlAuditLogListenerAspect.class);
	/**
	 * The counter is shared by all job runs in this aspect instance and supplies the sequence in
	 * each RpcMeta.
	 */
	private AtomicInteger seq = new AtomicInteger(0);

	@Pointcut("execution(* com.xxl.job.core.handler.IJobHandler.execute(..))")
	public void xxlAuditLogListenerPointCut() {
	}

	@Around("xxlAuditLogListenerPointCut()")
	public Object xxlAuditLogListenerPointCut(final ProceedingJoinPoint joinPoint) throws Throwable {
		return doAdvice(joinPoint);
	}

	public Object doAdvice(final ProceedingJoinPoint joinPoint) throws Throwable {
		joinPoint.getArgs();

		String address = "0.0.0.0:0";
		String stressDyeing = null;

		// Without exchange info, stressDyeing stays null when the trace is built.
		ClientContextExchangeInfo exchangeInfo = ClientContext.removeExchangeInfo();
		if (exchangeInfo != null) {
			stressDyeing = exchangeInfo.getStressDyeing();
		}
		RpcMeta.Trace rpcTrace = AsyncAuditLog.newServerTrace(address, stressDyeing);

		// For a target class MyJobHandler running execute, action is "myjobhandler.execute".
		String action = joinPoint.getTarget().getClass().getSimpleName().toLowerCase() + "." + joinPoint.getSignature().getName().toLowerCase();
		VirtualServiceClosure vc = VirtualServiceMapping.mappingServerMsgId("xxlserver", action);

		vc.setTraceId(rpcTrace.getTraceId());
		// The current context is saved before startForServer replaces it, and the finally block
		// restores it.
		TraceContext old = Trace.currentContext();
		Span span = Trace.startForServer(rpcTrace, "XXLSERVER", action, vc.getServiceId(), vc.getMsgId());
		TraceContext ctx = Trace.currentContext();

		// build sctx
		int sequence = seq.incrementAndGet();
		// When the counter returns 10000000 it is reset to 0, so the next call gets 1. If another
		// thread has already moved it on, the compareAndSet fails and a later call retries the
		// reset.
		if (sequence >= 10000000) {
			seq.compareAndSet(sequence, 0);
		}
		String connId = address + ":0";
		RpcMeta meta = RpcMeta.newBuilder().setSequence(sequence).setDirection(RpcMeta.Direction.REQUEST).setTrace(rpcTrace).build();
		ServerContextData sctx = new ServerContextData(connId, meta, ctx);

		// The server context is set before proceed so code in the job can read it; finally removes
		// it whether the job succeeds or throws.
		ServerContext.set(sctx);

		try {
			Object ret = joinPoint.proceed();

			// 正常结束
			ctx.stopForServer(0);

			log(vc, span,sctx, action, joinPoint, ret, null);
			return ret;
		} catch (Exception e) {
			// The return code comes from the exception, and the same value goes into the span stop
			// and the audit line.
			vc.setRetCode(RetCodes.getExceptionRetCode(e));
			// 异常退出
			ctx.stopForServer(vc.getRetCode());
			log(vc, span,sctx, action, joinPoint, null, e);
			throw e;
		} finally {
			ServerContext.remove();
			Trace.restoreContext(old);
		}
	}

	/**
	 * Any failure while logging is caught and logged, so it never replaces the job's return value
	 * or its exception.
	 */
	private void log(VirtualServiceClosure vc, Span span, ServerContextData sctx, String action, ProceedingJoinPoint joinPoint, Object ret, Throwable throwable) {
		try {
			logInternal(vc, span, sctx, action, joinPoint, ret, throwable);
		} catch (Exception ex) {
			log.error("logInternal exception", ex);
		}
	}

	/**
	 * Timing is reported whenever a span exists; the audit line is written only when
	 * AsyncAuditLog.isXxlEnabled is true.
	 */
	private void logInternal(VirtualServiceClosure vc, Span span,ServerContextData sctx,  String action, ProceedingJoinPoint joinPoint, Object ret, Throwable throwable) {
		if (span == null)
		{
			log.error("span is null in XxlAuditLogListenerAspect");
			return;
		}
		TraceContext ctx = sctx.getTraceContext();

		long duration = span.getTimeUsedMicros();
		long responseTimeMicros = AsyncAuditLog.nowTs(ctx, span);
		vc.setTimeUsedMicros(duration).setResponseTimeMicros(responseTimeMicros);
		ReportUtils.report(vc);

		if (!AsyncAuditLog.isXxlEnabled()) {
			return;
		}

		Object[] args = joinPoint.getArgs();
		RpcMeta.Trace trace = ctx.getTrace();
		String traceId = trace.getTraceId();
		String timestamp = AsyncAuditLog.now(ctx, span);
		String connId = sctx.getConnId();
		int sequence = sctx.getMeta().getSequence();

		// The first job argument must be a String; any other type throws ClassCastException, which
		// the log wrapper catches.
		String param = (String)args[0];

		String spanId = span.getSpanId();
		int serviceId = vc.getServiceId();
		int msgId = vc.getMsgId();
		int retCode = vc.getRetCode();
		String serviceNameMsgName = "XXLSERVER." + action;
		String reqParams = genReqParams(param);
		String resParams = genResParams(ret, throwable);

		// Fields are joined with ",   " in a fixed order, from timestamp to the response, and the
		// extra info follows the last separator.
		StringBuilder line = new StringBuilder();
		line.append(timestamp).append(",   ");
		line.append(connId).append(",   ");
		line.append(sequence).append(",   ");

		line.append(traceId).append(",   ");
		line.append(spanId).append(",   ");
		line.append(serviceId).append(",   ");
		line.append(msgId).append(",   ");
		line.append(serviceNameMsgName).append(",   ");
		line.append(retCode).append(",   ");
		line.append(duration).append(",   ");
		line.append(reqParams).append(",   ");
		line.append(resParams).append(",   ");

		StringBuilder extraInfo = new StringBuilder();
		AsyncAuditLog.appendTimeUsed(sctx,extraInfo, duration);
		AsyncAuditLog.appendVars(sctx,extraInfo);
		AsyncAuditLog.appendStressDyeing(ctx, extraInfo);
		AsyncAuditLog.appendAtpId(ctx,extraInfo);

		line.append(extraInfo);

		AsyncAuditLog.logXxl(line.toString());
	}

	String genReqParams(String param)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("param:").append(AsyncAuditLog.escapeText(param));
		return builder.toString();
	}

	private String genResParams(Object ret, Throwable throwable) {
		// An exception takes precedence over a return value; with neither, the response part is
		// empty.
		if (throwable != null) {
			String s = AsyncAuditLog.escapeText(throwable.getMessage());
			return "exception:" + s;
		}
		if (ret != null) {
			return "ret:" + AsyncAuditLog.escapeText(ret.toString());
		}
		return "";
	}
}
