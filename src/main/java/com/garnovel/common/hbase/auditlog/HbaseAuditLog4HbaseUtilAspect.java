/*
 * Wraps calls to HbaseUtil.getResultScannerPrefixFilter and the five-argument HbaseUtil.putData
 * with around advice that traces, audit-logs and alarms on each call. Each advice starts an async
 * HBASE span, runs the target, stops the span with the outcome and then logs it; on failure it
 * also counts an error and raises an alarm against the configured node string before rethrowing.
 * logInternal warns on slow calls and, when HBase audit logging is enabled, writes one line of
 * thirteen fields separated by a comma and three spaces. Failures inside logging are caught so
 * they never change the result of the wrapped call.
 */
package com.garnovel.common.hbase.auditlog;

import com.garnovel.common.auditlog.AsyncAuditLog;
import com.garnovel.common.auditlog.LogConfig;
import com.garnovel.common.auditlog.SlowConfig;
import com.garnovel.common.envconfig.EnvGlobal;

import java.util.concurrent.atomic.AtomicInteger;

import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Span;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.CodeSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class HbaseAuditLog4HbaseUtilAspect
{
    private static final Logger log = LoggerFactory.getLogger(HbaseAuditLog4HbaseUtilAspect.class);

    /**
     * Shared by every intercepted call on this aspect instance, so it runs across threads and is
     * kept atomic.
     */
    private AtomicInteger seq = new AtomicInteger(0);

    /**
     * String concatenation, not arithmetic: a globalServiceId of 123 gives "123015".
     */
    private final String alarmId = EnvGlobal.globalServiceId + "015";
    /**
     * Passed as-is as the target address to both the error counter and the alarm.
     */
    private String nodes;

    public HbaseAuditLog4HbaseUtilAspect(String nodes)
    {
        this.nodes = nodes;
    }

    @Pointcut("execution(* com.garnovel..HbaseUtil.getResultScannerPrefixFilter(..))")
    public void getResultScannerPrefixFilterCut()
    {
    }

    @Around("getResultScannerPrefixFilterCut()")
    public Object getResultScannerPrefixFilterAdvice(ProceedingJoinPoint joinPoint) throws Throwable
    {
        String action = "getResultScannerPrefixFilter";
        // The context is read after starting the span so logInternal can take the trace id from
        // the same trace.
        Span span = Trace.startAsync("HBASE", "getResultScannerPrefixFilter");
        TraceContext ctx = Trace.currentContext();
        try
        {
            Object res = joinPoint.proceed();
            // The span is stopped before logging because logInternal reads its elapsed time and
            // status.
            span.stop(true);
            log(span, ctx, "getResultScannerPrefixFilter", joinPoint, res, null);
            return res;
        }
        catch (Throwable e)
        {
            span.stop(false);
            log(span, ctx, "getResultScannerPrefixFilter", joinPoint, null, e);
            // The error is counted and alarmed only after logging, and the original Throwable is
            // rethrown unchanged so callers see the same failure.
            String targetAddrs = nodes;
            HbaseErrorCounter.addErrorCount(targetAddrs);
            AlarmUtils.alarm(alarmId, "hbase has error", "hbase", targetAddrs);
            throw e;
        }
    }

    /**
     * Matches only putData overloads with exactly five parameters.
     */
    @Pointcut("execution(* com.garnovel..HbaseUtil.putData(*,*,*,*,*))")
    public void putDataCut()
    {
    }

    @Around("putDataCut()")
    public Object putDataAdvice(ProceedingJoinPoint joinPoint) throws Throwable
    {
        String action = "PUT";
        Span span = Trace.startAsync("HBASE", "PUT");
        TraceContext ctx = Trace.currentContext();
        try
        {
            Object res = joinPoint.proceed();
            span.stop(true);
            log(span, ctx, "PUT", joinPoint, res, null);
            return res;
        }
        catch (Throwable e)
        {
            span.stop(false);
            log(span, ctx, "PUT", joinPoint, null, e);
            String targetAddrs = nodes;
            HbaseErrorCounter.addErrorCount(targetAddrs);
            AlarmUtils.alarm(alarmId, "hbase has error", "hbase", targetAddrs);
            throw e;
        }
    }


    /**
     * Any exception from building or writing the audit line is logged and dropped, so the wrapped
     * call's result or exception still propagates.
     */
    private void log(Span span, TraceContext ctx, String action, ProceedingJoinPoint joinPoint, Object res, Throwable e)
    {
        try
        {
            logInternal(span, ctx, action, joinPoint, res, e);
        }
        catch (Exception ex)
        {
            log.error("logInternal exception", ex);
        }
    }

    /**
     * hbase method 的日志记录，作为aspect统一处理
     */
    private void logInternal(Span span, TraceContext ctx, String action, ProceedingJoinPoint joinPoint, Object res, Throwable throwable)
    {
        Object[] args = joinPoint.getArgs();
        String[] paramNames = ((CodeSignature) joinPoint.getSignature()).getParameterNames();

        RpcMeta.Trace trace = ctx.getTrace();
        long duration = span.getTimeUsedMicros();
        String traceId = trace.getTraceId();

        // Duration is in microseconds and the threshold in milliseconds; slowHbaseMillis=500 warns
        // at 500000 micros or more. The warning is written even when audit logging is disabled.
        if (duration >= SlowConfig.slowHbaseMillis * 1000)
        {
            log.warn("slow hbase: ts=" + duration + ", traceId=" + traceId);
        }

        if (!AsyncAuditLog.isHbaseEnabled())
        {
            return;
        }

        String timestamp = AsyncAuditLog.now(ctx, span);
        String connId = genConnId();
        // After handing out 10000000 the counter is reset to 0, so the next call gets 1;
        // compareAndSet only resets if no other thread has moved it, so values just above the
        // limit can appear briefly under contention.
        int sequence = seq.incrementAndGet();
        if (sequence >= 10000000)
        {
            seq.compareAndSet(sequence, 0);
        }

        String spanId = span.getSpanId();
        int serviceId = 0;
        int msgId = 0;
        String serviceNameMsgName = genServiceName(action);
        // Any span status other than SUCCESS is reported as -620.
        int retCode = span.getStatus().equals("SUCCESS") ? 0 : -620;
        String reqParams = genReqParams(args, paramNames);
        String resParams = genResParams(res, throwable);
        String extraInfo = "";

        // Field order is fixed: timestamp, connId, sequence, traceId, spanId, serviceId, msgId,
        // name, retCode, duration, request, response, extra; service and msg ids are always 0 for
        // HBase.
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

        AsyncAuditLog.logHbase(b.toString());
    }

    /**
     * hbase connId一律写为 0.0.0.0:0:0
     */
    String genConnId()
    {
        return "0.0.0.0:0:0";
    }

    /**
     * For example, "PUT" becomes "HBASE.put" and the scanner action becomes
     * "HBASE.getresultscannerprefixfilter".
     */
    String genServiceName(String action)
    {
        StringBuilder builder = new StringBuilder();

        builder.append("HBASE.");
        builder.append(action.toLowerCase());
        return AsyncAuditLog.escapeText(builder.toString());
    }

    /**
     * Gives "name:value" pairs joined by "^", such as "table:t1^row:r1"; paramNames must line up
     * index for index with args.
     */
    String genReqParams(Object[] args, String[] paramNames)
    {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < args.length; i++)
        {
            if (builder.length() > 0)
            {
                builder.append("^");
            }
            builder.append(paramNames[i]).append(":").append(AsyncAuditLog.toTextAndEscape(args[i]));
        }
        return builder.toString();
    }

    /**
     * An exception takes priority over a result; when both are null the field is empty. The result
     * text is passed LogConfig.hbaseLogMaxChars along with it.
     */
    String genResParams(Object res, Throwable throwable)
    {
        if (throwable != null)
        {
            String s = AsyncAuditLog.escapeText(throwable.getMessage());
            return "exception:" + s;
        }
        else if (res != null)
        {
            return "result:" + AsyncAuditLog.toTextAndEscape(res, LogConfig.hbaseLogMaxChars);
        }
        return "";
    }
}
