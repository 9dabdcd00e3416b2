/*
 * Wraps HbaseTemplate find, get, put, batch put, execute and delete calls with tracing, metrics
 * and an audit record. Every advice method passes its join point to advice. advice names the call
 * as table.action, opens an async span and runs the call. The first argument is rewritten by
 * HbaseDyeing when hbase dyeing or stress tracing is on. After the call, logInternal reports
 * timing through a VirtualServiceClosure, warns on slow calls and, if audit logging is enabled,
 * writes one delimited record. On failure, a per-address error count is also raised before the
 * exception is rethrown.
 */
package com.garnovel.common.hbase.auditlog;

import com.garnovel.common.auditlog.AsyncAuditLog;
import com.garnovel.common.auditlog.LogConfig;
import com.garnovel.common.auditlog.SlowConfig;
import com.garnovel.common.envconfig.EnvDyeing;
import com.garnovel.common.envconfig.VirtualServiceMapping;
import com.garnovel.common.hbase.template.HbaseTemplate;
import com.garnovel.common.hbase.template.ResultsExtractor;
import com.garnovel.common.hbase.template.RowMapper;
import com.garnovel.common.hbase.template.TableCallback;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import krpc.rpc.bootstrap.spring.ReportUtils;
import krpc.rpc.core.VirtualServiceClosure;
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
public class HbaseAuditLogAspect {
    private static final Logger log = LoggerFactory.getLogger(HbaseAuditLogAspect.class);

    /**
     * Pointcuts match on method name and parameter types. Each advice method only attaches its own
     * pointcut and delegates to the same advice body.
     */
    @Pointcut("execution(* *..HbaseTemplate.find(String, org.apache.hadoop.hbase.client.Scan, *))")
    public void  hbaseScanAuditLogPointCut(){}
    @Around("hbaseScanAuditLogPointCut()")
    public Object  hbaseScanAuditLogAdvice(ProceedingJoinPoint joinPoint) throws Throwable {
        return advice(joinPoint);
    }

    @Pointcut("execution(* *..HbaseTemplate.find(String, String, ..))")
    public void  hbaseScan2AuditLogPointCut(){}
    @Around("hbaseScan2AuditLogPointCut()")
    public Object  hbaseScan2AuditLogAdvice(ProceedingJoinPoint joinPoint) throws Throwable {
        return advice(joinPoint);
    }

    /**
     * Matches get calls whose third parameter is a List or a Map, followed by exactly one argument
     * of any type.
     */
    @Pointcut("execution(* *..HbaseTemplate.get(String, String, java.util.List, *))" +
            " || execution(* *..HbaseTemplate.get(String, String, java.util.Map, *))")
    public void  hbaseGetAuditLogPointCut(){}
    @Around("hbaseGetAuditLogPointCut()")
    public Object  hbaseGetAuditLogAdvice(ProceedingJoinPoint joinPoint) throws Throwable {
        return advice(joinPoint);
    }

    /**
     * Matches get overloads with three, four or five parameters, all String except the last, which
     * may be any type.
     */
    @Pointcut("execution(* *..HbaseTemplate.get(String, String, *))" +
            " ||execution(* *..HbaseTemplate.get(String, String, String, *))" +
            " ||execution(* *..HbaseTemplate.get(String, String, String, String, *))")
    public void  hbaseGet2AuditLogPointCut(){}
    @Around("hbaseGet2AuditLogPointCut()")
    public Object  hbaseGet2AuditLogAdvice(ProceedingJoinPoint joinPoint) throws Throwable {
        return advice(joinPoint);
    }

    @Pointcut("execution(* *..HbaseTemplate.put(..))" +
            " || execution(* *..HbaseTemplate.batchPutForColumn(..))" +
            " || execution(* *..HbaseTemplate.batchPutForRow(..)) ")
    public void  hbasePutAuditLogPointCut(){}
    @Around("hbasePutAuditLogPointCut()")
    public Object  hbasePutAuditLogAdvice(ProceedingJoinPoint joinPoint) throws Throwable {
        return advice(joinPoint);
    }

    @Pointcut("execution(* *..HbaseTemplate.execute(..))")
    public void  hbaseExecuteAuditLogPointCut(){}
    @Around("hbaseExecuteAuditLogPointCut()")
    public Object  hbaseExecuteAuditLogAdvice(ProceedingJoinPoint joinPoint) throws Throwable {
        return advice(joinPoint);
    }

    @Pointcut("execution(* *..HbaseTemplate.delete(String, ..))")
    public void  hbaseDeleteAuditLogPointCut(){}
    @Around("hbaseDeleteAuditLogPointCut()")
    public Object  hbaseDeleteAuditLogAdvice(ProceedingJoinPoint joinPoint) throws Throwable {
        return advice(joinPoint);
    }

    /**
     * batchPut is advised here only; hbasePutAuditLogPointCut leaves it out so it is logged once.
     */
    @Pointcut("execution(* *..HbaseTemplate.batchPut(..))")
    public void  hbaseBatchPutAuditLogPointCut(){}
    @Around("hbaseBatchPutAuditLogPointCut()")
    public Object  hbaseBatchPutAuditLogAdvice(ProceedingJoinPoint joinPoint) throws Throwable {
        return advice(joinPoint);
    }


    /**
     * The lower-case form is the key passed to EnvDyeing and VirtualServiceMapping. The upper-case
     * form is the span type and the service prefix in each record.
     */
    private final String AUDIT_TYPE       = "hbase";
    private final String AUDIT_TYPE_UPPER = "HBASE";

    /*
     * classes that should be ignored when doing format.
     */
    private final List<Class> IGNORED_CLASSES = Arrays.asList(
            RowMapper.class,
            ResultsExtractor.class,
            TableCallback.class);

    /**
     * Record sequence number shared by all threads; logInternal wraps it back to 0 at ten million.
     */
    private AtomicInteger seq = new AtomicInteger(0);


    /**
     * Example: a get call whose parameter named tableName holds user gives user.get. If no
     * parameter has that name (compared case-insensitively), the prefix is unknown_table. Names
     * come from the join point's CodeSignature.
     */
    public  String genMsgName(ProceedingJoinPoint joinPoint) {
        String action = joinPoint.getSignature().getName().toLowerCase();

        String tableName = "unknown_table";
        Object[] args = joinPoint.getArgs();
        String[] paramNames = ((CodeSignature) joinPoint.getSignature()).getParameterNames();
        for(int i=0; i < paramNames.length; i++){
            if(paramNames[i].equalsIgnoreCase("tableName")){
                tableName = String.valueOf(args[i]);
            }
        }
        return tableName + "." + action;
    }

    public void dyeingArgs(ProceedingJoinPoint joinPoint){
        Object[] args = joinPoint.getArgs();
        // Replaces the first element of the getArgs array with the dyed value. advice then reads
        // getArgs again and hands that array to proceed.
        args[0] = HbaseDyeing.dyeingTableName(args[0]);
    }

    public String getTargetAddress(ProceedingJoinPoint joinPoint) {
        // Addresses come from HbaseInstrument for the intercepted template instance and serve as
        // the key for the error counter.
        return HbaseInstrument.getTargetAddrs((HbaseTemplate) joinPoint.getTarget());
    }

    public void incExceptionCount(ProceedingJoinPoint joinPoint, Throwable e, String targetAddrs) {
        HbaseErrorCounter.addErrorCount(targetAddrs);
    }

    public boolean isLogEnabled() {
        return AsyncAuditLog.isHbaseEnabled();
    }

    public void log(String s) {
        AsyncAuditLog.logHbase(s);
    }

    public Object advice(ProceedingJoinPoint joinPoint) throws Throwable {
        String msgName = genMsgName(joinPoint);
        // The span is opened before the call so its timing covers proceed. ctx is captured here
        // because logInternal later needs this call's trace.
        Span span = Trace.startAsync(AUDIT_TYPE_UPPER, msgName);
        TraceContext ctx = Trace.currentContext();
        Object res = null;
        try {
            // Arguments are rewritten only when dyeing is enabled for hbase or the current trace
            // is a stress test. Otherwise the call proceeds with its original arguments.
            if (!EnvDyeing.isEnabled(AUDIT_TYPE)
                    && !Trace.isStress()) {
                res = joinPoint.proceed();
            } else {
                dyeingArgs(joinPoint);
                Object[] args = joinPoint.getArgs();
                res = joinPoint.proceed(args);
            }
            VirtualServiceClosure vc = genVirtualServiceClosure(span, null);
            span.stop(true);
            // Logging goes through the wrapper that catches its own errors, so a logging problem
            // cannot turn a successful call into a failure.
            log(vc, span, ctx, msgName, joinPoint, res, null);
        } catch (Exception e) {
            // Only Exception is caught here. An Error passes through without stopping the span,
            // logging or counting. For an Exception, the record carries it and the per-address
            // counter is raised before the same exception is rethrown.
            VirtualServiceClosure vc = genVirtualServiceClosure(span, e);
            span.stop(false);
            log(vc, span, ctx, msgName, joinPoint, null, e);
            String targetAddrs = getTargetAddress(joinPoint);
            incExceptionCount(joinPoint, e, targetAddrs);
            throw e;
        }
        return res;
    }

    private VirtualServiceClosure genVirtualServiceClosure(Span span, Exception e) {
        // Maps the audit type, the span action and any exception to service and message ids, then
        // sets those ids on the span.
        VirtualServiceClosure vc = VirtualServiceMapping.mapping(AUDIT_TYPE, span.getAction(), e);
        span.setServiceIdMsgId(vc.getServiceId(), vc.getMsgId());
        return vc;
    }

    private void log(VirtualServiceClosure vc, Span span, TraceContext ctx, String msgName, ProceedingJoinPoint joinPoint, Object res, Throwable e) {
        // Any exception from building or writing the record is logged and dropped, so it never
        // replaces the call's own result or exception.
        try {
            logInternal(vc, span, ctx, msgName, joinPoint, res, e);
        } catch (Exception ex){
            log.error("logInternal exception", ex);
        }
    }

    private void logInternal(VirtualServiceClosure vc, Span span, TraceContext ctx, String msgName, ProceedingJoinPoint joinPoint, Object res, Throwable throwable) {
        Object[] args = joinPoint.getArgs();
        String[] paramNames = ((CodeSignature) joinPoint.getSignature()).getParameterNames();

        RpcMeta.Trace trace = ctx.getTrace();
        long duration = span.getTimeUsedMicros();
        String traceId = trace.getTraceId();
        long responseTimeMicros = AsyncAuditLog.nowTs(ctx, span);

        vc.setTimeUsedMicros(duration).setResponseTimeMicros(responseTimeMicros);
        vc.setStressAndAtp(ctx.getTrace());
        // Reporting happens before the isLogEnabled check, so metrics are sent even when the audit
        // log is off.
        ReportUtils.report(vc);
        // From here on the record uses the message name mapped by the closure, not the one built
        // by genMsgName.
        msgName = vc.getMsgName();
        // slowHbaseMillis is in milliseconds and duration in microseconds. With 200 ms, the
        // warning fires at 200000 microseconds or more.
        if (duration >= SlowConfig.slowHbaseMillis * 1000) {
            log.warn("slow " + AUDIT_TYPE + ": ts=" + duration + ", traceId=" + traceId);
        }
        if (!isLogEnabled()) return;
        String timestamp = AsyncAuditLog.now(ctx, span);
        String connId = "0.0.0.0:0:0";
        int sequence = seq.incrementAndGet();
        // Once the counter reaches 10000000, compareAndSet resets it to 0. If another thread has
        // already moved it on, this reset is skipped, and that thread, also at or above the limit,
        // attempts its own reset.
        if (sequence >= 10000000) {
            seq.compareAndSet(sequence, 0);
        }
        String spanId = span.getSpanId();
        int serviceId = vc.getServiceId();
        int msgId = vc.getMsgId();
        int retCode = vc.getRetCode();
        String serviceNameMsgName = AUDIT_TYPE_UPPER + "." + msgName;
        String reqParams = genReqParams(args, paramNames);
        String resParams = genResParams(res, throwable);
        StringBuilder extraInfo = new StringBuilder();
        // Dyeing info is appended first. The AsyncAuditLog helpers below then add retry, stress
        // dyeing, mock source and ATP id parts into the same builder.
        if (EnvDyeing.isEnabled(AUDIT_TYPE)) {
            if(extraInfo.length() > 0) {
                extraInfo.append("^");
            }
            extraInfo.append("dyeing:").append(EnvDyeing.getDyeing());
        }
        AsyncAuditLog.appendRetry(ctx, extraInfo);
        AsyncAuditLog.appendStressDyeing(ctx, extraInfo);
        AsyncAuditLog.appendMockSource(ctx, extraInfo);
        AsyncAuditLog.appendAtpId(ctx, extraInfo);

        StringBuilder b = new StringBuilder();
        // The record has thirteen fields joined by a comma and three spaces. connId is the same
        // constant in every record.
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

        log(b.toString());
    }


    /**
     * Builds name:value entries joined by ^ from the call's arguments. Null arguments and any
     * RowMapper, ResultsExtractor or TableCallback are skipped, and byte arrays appear as
     * binary_data. Each value is rendered by AsyncAuditLog.toTextAndEscape with
     * LogConfig.hbaseLogMaxChars. Example: arguments tableName, rowName and a RowMapper yield
     * entries for tableName and rowName only. paramNames must line up index by index with args.
     */
    public String genReqParams(Object[] args,String[] paramNames) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (args[i] ==null || isIgnoredCls(args[i])){
                continue;
            }
            Object o = args[i];
            if(o instanceof byte[]){
                o = "binary_data";
            }
            if(builder.length() > 0) {
                builder.append("^");
            }
            builder.append(paramNames[i]).append(":").append(AsyncAuditLog.toTextAndEscape(o, LogConfig.hbaseLogMaxChars));
        }
        return builder.toString();
    }

    /**
     * A throwable takes precedence over any result. A null result with no throwable gives an empty
     * string, and byte array results are logged as binary_data.
     */
    public String genResParams(Object res, Throwable throwable) {
        if (throwable != null){
            String s = AsyncAuditLog.escapeText(throwable.getMessage());
            return "exception:" + s;
        }else if (res != null){
            if(res instanceof byte[]){
                res = "binary_data";
            }
            return "result:" + AsyncAuditLog.toTextAndEscape(res, LogConfig.hbaseLogMaxChars);
        }else {
            return "";
        }
    }

    /**
     * isAssignableFrom means any implementation or subclass of the listed types is skipped, not
     * only exact matches.
     */
    private boolean isIgnoredCls(Object o) {
        Class ocls = o.getClass();
        for(Class cls : IGNORED_CLASSES){
            if(cls.isAssignableFrom(ocls)){
                return true;
            }
        }
        return false;
    }
}
