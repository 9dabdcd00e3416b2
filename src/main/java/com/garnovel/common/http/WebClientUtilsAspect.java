/*
 * Around advice for WebClientWrapper.invoke and invokeByObject that traces each outgoing HTTP
 * call, reports it and writes an audit log line. Before the call it starts an async span and
 * stores the method, uri, headers and, when HTTP audit logging is on, the string body in an
 * HttpCallInfo kept in a thread-local. It then hooks the returned Mono: a reply or a failure is
 * mapped by VirtualServiceMapping to service and msg ids, the span is stopped, failures are
 * counted per target host, and logInternal reports timing and builds the line. An exception thrown
 * synchronously by the call takes the same path and is rethrown. The static header-name sets
 * decide which headers reach the log and which are masked.
 */
package com.garnovel.common.http;

import com.garnovel.common.auditlog.AsyncAuditLog;
import com.garnovel.common.auditlog.LogConfig;
import com.garnovel.common.auditlog.SlowConfig;
import com.garnovel.common.envconfig.Mocked;
import com.garnovel.common.envconfig.VirtualServiceMapping;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

@Aspect
public class WebClientUtilsAspect{
    private static final Logger log = LoggerFactory.getLogger(WebClientUtilsAspect.class);

    /**
     * Every branch of genVirtualServiceClosure stores this as resBody, so response text is carried
     * only in resBodyStr.
     */
    final byte[] EMPTY_ARRAY = new byte[0];

    /**
     * Per-aspect counter written into each log line; logInternal resets it to 0 once it reaches
     * 10000000.
     */
    private AtomicInteger seq = new AtomicInteger(0);

    /**
     * Lowercase names of the headers written to the log unless logAllHeaders is set. The set is
     * static, so every aspect instance shares it, and the init call adds to the defaults below
     * rather than replacing them.
     */
    private static Set<String> logHeaderNames = new HashSet<>();
    public static boolean logAllHeaders = false;//表示打印所有header, 默认是不打印

    /**
     * Lowercase names whose values are logged as "***"; a name here matters only if that header is
     * also selected for logging.
     */
    private static Set<String> maskHeaderNames = new HashSet<>();

    static {
        logHeaderNames.add("content-type");
        logHeaderNames.add("content-length");
    }

    /**
     * Splits on commas and lowercases each entry without trimming, so "a, b" adds "a" and " b";
     * null or empty input leaves the set as it is.
     */
    public static void initLogHeaderNames(String s) {
        if(s == null || s.isEmpty()) {
            return;
        }
        String[] ss = s.split(",");
        for(String t : ss) {
            logHeaderNames.add(t.toLowerCase());
        }
    }

    /**
     * Same parsing as initLogHeaderNames, filling the mask set.
     */
    public static void initMaskHeaderNames(String s) {
        if(s == null || s.isEmpty()) {
            return;
        }
        String[] ss = s.split(",");
        for(String t : ss) {
            maskHeaderNames.add(t.toLowerCase());
        }
    }

    /**
     * Both matched methods take (method, uri, headers, body), which the four-argument check in the
     * advice relies on.
     */
    @Pointcut("execution(* com.garnovel.common.http.WebClientWrapper.invoke(..))||execution(* com.garnovel.common.http.WebClientWrapper.invokeByObject(..))")
    public void webClientUtilsPointCut() {
    }

    @Around("webClientUtilsPointCut()")
    public Object webClientAdvice(ProceedingJoinPoint joinPoint) throws Throwable {
        // The span is started first so the catch block can stop it even if reading the arguments
        // fails.
        Span span = Trace.startAsync("HTTP", "SEND");
        TraceContext ctx = Trace.currentContext();
        HttpCallInfo callInfo = new HttpCallInfo();
        // addListener and logError read this back through instance.get() on this same thread.
        HttpCallInfo.instance.set(callInfo);
        try {
            //obtain args
            Object[] args = joinPoint.getArgs();
            if(null == args || 4 != args.length) {
                throw new Throwable("args error");
            }
            callInfo.method = ((HttpMethod)args[0]).name();
            String uri = (String)args[1];
            // A null or empty uri, or one that toURI rejects, leaves callInfo.uri null; logError
            // then writes nothing and the error counter keys on "unknown".
            if(null != uri && !uri.isEmpty()){
                callInfo.uri = toURI(uri);
            }
            Map<String, String> reqHeaders = (Map<String, String>)args[2];
            if(null == reqHeaders) {
                reqHeaders = new HashMap<>();
            }
            callInfo.reqHeaders = reqHeaders;
            // A body that is not a String, as invokeByObject can pass, is recorded as empty.
            if(AsyncAuditLog.isHttpEnabled()) {
                if(args[3] instanceof String) {
                    callInfo.reqBodyStr = (String) args[3];//request body string
                } else {
                    callInfo.reqBodyStr = "";
                }
            }
            //proceed
            Object o = joinPoint.proceed();
            return addListener(span, ctx, joinPoint, o);
        } catch(Exception e) {
            callInfo.httpCode = 999;
            // No response exists here, so the mapping sees httpCode 500 together with the
            // exception.
            VirtualServiceClosure vc = genVirtualServiceClosure(span, callInfo, null, e);
            span.stop(false);
            logError(vc, span, ctx, joinPoint, e);
            HttpErrorCounter.addErrorCount(getTargetAddrs(callInfo));
            // The original exception reaches the caller; the advice only records it.
            throw e;
        }
    }

    URI toURI(String uri) {
        if(uri.contains("|")) {
            uri = uri.replaceAll("\\|", "%7c");
        }
        try {
            return URI.create(uri);
        } catch(Exception e) {
            log.error("invalid uri, uri=" + uri);
            return null;
        }
    }

    /**
     * Takes callInfo from the thread-local now, on the calling thread, and captures it in the
     * callbacks, which may run on another thread. ctx is restored in each callback before the span
     * stops, so the trace context matches the call.
     */
    private Object addListener(Span span, TraceContext ctx, ProceedingJoinPoint joinPoint, Object retObj) {
        HttpCallInfo callInfo = HttpCallInfo.instance.get();
        Mono<ResponseEntity<String>> resultMono = (Mono<ResponseEntity<String>>)retObj;
        // An empty Mono reaches here with null resData and is recorded as a 500 with no body.
        return resultMono.doOnSuccess(resData->{
            VirtualServiceClosure vc = genVirtualServiceClosure(span, callInfo, resData, null);
            Trace.restoreContext(ctx);
            span.stop(true);
            log(vc, span, ctx, callInfo, resData, null);
        }).doOnError(throwable->{
            // A 4xx/5xx reply fails the Mono: it is recorded as the reply it carries.
            WebClientResponseException we = throwable instanceof WebClientResponseException ? (WebClientResponseException) throwable : null;
            // The reply's body, headers and raw status are rebuilt so the call is mapped and
            // logged with its status code and no exception. Any other throwable is passed on with
            // no reply, which gives httpCode 500.
            ResponseEntity<String> resData = we == null ? null : new ResponseEntity<>(we.getResponseBodyAsString(), we.getHeaders(), we.getRawStatusCode());
            Throwable e = we == null ? throwable : null;
            VirtualServiceClosure vc = genVirtualServiceClosure(span, callInfo, resData, e);
            Trace.restoreContext(ctx);
            span.stop(false);
            HttpErrorCounter.addErrorCount(getTargetAddrs(callInfo));
            log(vc, span, ctx, callInfo, resData, e);
        });
    }

    /**
     * Fills the response fields of callInfo and extracts a header error code when the uri's
     * mapping parses headers. It then maps the call to a VirtualServiceClosure and renames the
     * span with the mapped ids and msg name.
     */
    VirtualServiceClosure genVirtualServiceClosure(Span span, HttpCallInfo callInfo, ResponseEntity<String> resData, Throwable throwable) {
        // An unparsable uri (toURI gave null) is mapped as an empty path.
        URI uri = callInfo.uri != null ? callInfo.uri : URI.create("");
        VirtualServiceMapping.HttpParseInfo hpi = VirtualServiceMapping.getHttpParseInfo(uri);
        if(null == resData) {
            callInfo.httpCode = 500;
            callInfo.resBodyStr = "";
            callInfo.resBody = EMPTY_ARRAY;
            //no response: use a default response header
            Map<String, String> resHeader = new HashMap<>();
            resHeader.put("content-type", "application/json");
            callInfo.resHeaders = resHeader;
        } else {
            callInfo.httpCode = resData.getStatusCodeValue();
            String returnData = resData.getBody();
            if(!StringUtils.isEmpty(returnData)) {
                callInfo.resBodyStr = returnData;
                callInfo.resBody = EMPTY_ARRAY;
            } else {
                callInfo.resBodyStr = "";
                callInfo.resBody = EMPTY_ARRAY;
            }
            // toSingleValueMap keeps only the first value of each header.
            callInfo.resHeaders = resData.getHeaders().toSingleValueMap();
        }
        if(null != hpi && hpi.parserType == VirtualServiceMapping.PARSER_TYPE_HEADER) {
            // The configured header name is lowercased to match the lowercase comparison in
            // parseHeaderErrorCode.
            callInfo.headerErrorCode = parseHeaderErrorCode(callInfo.resHeaders, hpi.headerName.toLowerCase());
        }
        VirtualServiceClosure vc = VirtualServiceMapping.mappingHttp(uri, callInfo.httpCode, throwable, callInfo.resBodyStr, callInfo.resBody, callInfo.headerErrorCode);
        span.setServiceIdMsgId(vc.getServiceId(), vc.getMsgId());
        span.changeAction(vc.getMsgName());
        return vc;
    }

    String getTargetAddrs(HttpCallInfo callInfo) {
        if(callInfo == null) {
            return "unknown";
        }
        if(callInfo.uri == null) {
            return "unknown";
        }
        //uri格式为http(s)://www.aaa.com/xxxx
        String url = callInfo.uri.toString();
        int p1 = url.indexOf("//");
        if (p1 < 0) {
            return url;
        }
        p1 += 2;
        int p2 = url.indexOf("/", p1);
        if (p2 < 0) {
            return url;
        }
        return url.substring(p1, p2);
    }

    private void logError(VirtualServiceClosure vc, Span span, TraceContext ctx, ProceedingJoinPoint joinPoint, Throwable throwable) {
        HttpCallInfo callInfo = HttpCallInfo.instance.get();
        if(callInfo == null) {
            return;
        }
        if(callInfo.uri == null) {
            return;
        }
        log(vc, span, ctx, callInfo, null, throwable);
    }

    /**
     * Any exception from logInternal is logged here and swallowed, so a logging failure never
     * fails the advice or the Mono callbacks.
     */
    private void log(VirtualServiceClosure vc, Span span, TraceContext ctx, HttpCallInfo callInfo, ResponseEntity<String> o, Throwable throwable) {
        try {
            logInternal(vc, span, ctx, callInfo, o, throwable);
        } catch(Exception e) {
            log.error("logInternal exception", e);
        }
    }

    /**
     * Reporting and the slow-call check run for every call; the audit line is built only when HTTP
     * logging is enabled and the uri parsed.
     */
    private void logInternal(VirtualServiceClosure vc, Span span, TraceContext ctx, HttpCallInfo callInfo, ResponseEntity<String> resData, Throwable throwable) {
        RpcMeta.Trace trace = ctx.getTrace();

        long duration = span.getTimeUsedMicros();
        String traceId = trace.getTraceId();

        //report
        long responseTimeMicros = AsyncAuditLog.nowTs(ctx, span);
        vc.setTimeUsedMicros(duration).setResponseTimeMicros(responseTimeMicros);
        vc.setStressAndAtp(ctx.getTrace());
        ReportUtils.report(vc);

        //SLOW
        if(duration >= SlowConfig.slowHttpMillis * 1000L) {
            // Span time is in micros, so the millisecond threshold is scaled: with slowHttpMillis
            // 500 this warns at 500000 micros or more.
            log.warn("SLOW HTTP request:" + callInfo.uri + ", ts=" + duration + ", traceId=" + traceId);
        }

        //disabled logging
        if(!AsyncAuditLog.isHttpEnabled() || callInfo.uri == null) {
            return;
        }

        String timestamp =  AsyncAuditLog.now(ctx, span);
        //connId
        int port = callInfo.uri.getPort();
        if(port == -1) {
            if(callInfo.uri.getScheme() != null && callInfo.uri.getScheme().compareToIgnoreCase("https") == 0) {
                port = 443;
            } else {
                port = 80;
            }
        }
        String connId = callInfo.uri.getHost() + ":" + port + ":0";
        // compareAndSet resets only if no other thread has moved the counter since, so under
        // concurrency values may pass 10000000 before a reset lands.
        int sequence = seq.incrementAndGet();
        if(sequence >= 10000000) {
            seq.compareAndSet(sequence, 0);
        }
        // Mocked calls share one fixed connection id.
        if(Mocked.get()) {
            connId = "mock_conn:0:0";
        }

        String spanId = span.getSpanId();
        int serviceId = vc.getServiceId();
        int msgId  = vc.getMsgId();
        int retCode = vc.getRetCode();

        String serviceNameMsgName = "HTTP." + vc.getMsgName();

        //extra info
        StringBuilder extraInfo = new StringBuilder();
        if(callInfo.reqHeaders != null) {
            AsyncAuditLog.appendKeyValue("dyeing", callInfo.reqHeaders.get("x-dyeing"), extraInfo);
            AsyncAuditLog.appendKeyValue("stressDyeing", callInfo.reqHeaders.get("x-stress-dyeing"), extraInfo);
            AsyncAuditLog.appendKeyValue("atpId", callInfo.reqHeaders.get("x-atp-id"), extraInfo);
            AsyncAuditLog.appendKeyValue("mockSource", callInfo.reqHeaders.get("x-mock-source"), extraInfo);
        }
        AsyncAuditLog.appendRetry(ctx, extraInfo);
        //服务域名所对应的IP
        String serviceIP = IpAdressUtils.getDnsIp(callInfo.uri.getHost());
        AsyncAuditLog.appendKeyValue("dnsIp", serviceIP, extraInfo);

        // Fields are written in a fixed order, separated by a comma and three spaces, ending with
        // the request part, the response part and the extra info; items inside those parts are
        // joined by "^".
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
        appendReq(b, callInfo);
        b.append(",   ");//comma between req and res
        appendRes(b, callInfo, callInfo.resBodyStr, throwable);
        b.append(",   ");//comma between res and extraInfo
        b.append(extraInfo);

        // Stress and ATP flags come from the trace, not from the request headers read above.
        boolean isStress = !ctx.getTrace().getStressDyeing().isEmpty();
        boolean hasAtpId = !ctx.getTrace().getAtpId().isEmpty();
        AsyncAuditLog.logHttp(b.toString(), isStress, hasAtpId);
    }

    //case-insensitive lookup of a header value
    String parseHeaderErrorCode(Map<String, String> map, String loweredHeaderName) {
        // loweredHeaderName must already be lowercase; returns the first matching value, or ""
        // when no key matches.
        for(Map.Entry<String, String> entry : map.entrySet()) {
            if(entry.getKey().toLowerCase().equals(loweredHeaderName)) {
                return entry.getValue();
            }
        }
        return "";
    }

    /**
     * Writes the method, the escaped query, the selected request headers and the body cut to
     * LogConfig.httpLogMaxChars.
     */
    void appendReq(StringBuilder b, HttpCallInfo callInfo) {
        b.append("method").append(":").append(callInfo.method);
        String queryString = callInfo.uri.getQuery();
        if(queryString != null && !queryString.isEmpty()) {
            b.append("^");
            b.append("queryString").append(":").append(AsyncAuditLog.escapeText(queryString));
        }
        if(callInfo.reqHeaders != null) {
            for(Map.Entry<String, String> entry : callInfo.reqHeaders.entrySet()) {
                String lkey = entry.getKey().toLowerCase();
                if(!logAllHeaders && !logHeaderNames.contains(lkey)) {
                    continue;
                }
                //if it is GET and  content-length == 0
                if(lkey.equals("content-length")
                        && callInfo.method.equals("GET")
                        && entry.getValue().equals("0")) {
                    continue;
                }
                b.append("^");
                appendHeader(b, entry);
            }
        }
        if(callInfo.reqBodyStr != null && !callInfo.reqBodyStr.isEmpty()) {
            b.append("^");
            b.append("body").append(":").append(AsyncAuditLog.escapeText(callInfo.reqBodyStr, LogConfig.httpLogMaxChars));
        }
    }


    private void appendHeader(StringBuilder b, Map.Entry<String, String> entry) {
        // Masking matches on the lowercase name, while the key is written in its original
        // spelling.
        if(maskHeaderNames.contains(entry.getKey().toLowerCase())) {
            b.append(entry.getKey()).append(":").append("***");
        } else {
            b.append(entry.getKey()).append(":").append(AsyncAuditLog.escapeText(entry.getValue()));
        }
    }

    /**
     * With a throwable, only its message, or its class name if the message is null, is written,
     * and no httpCode. 4xx and 5xx replies arrive without a throwable and are logged as responses.
     * retObj is the response body text; a ResponseEntity is unwrapped to its body.
     */
    void appendRes(StringBuilder b, HttpCallInfo callInfo, Object retObj, Throwable throwable) {
        if(throwable != null) {
            String message = throwable.getMessage();
            if(message == null)
                message = throwable.getClass().getName();
            b.append("exception").append(":").append(AsyncAuditLog.escapeText(message));
            return;
        }

        b.append("httpCode").append(":").append(callInfo.httpCode);
        if(callInfo.resHeaders != null) {
            for(Map.Entry<String, String> entry : callInfo.resHeaders.entrySet()) {
                if((!logAllHeaders) && (!logHeaderNames.contains(entry.getKey().toLowerCase())))
                    continue;
                b.append("^");
                appendHeader(b, entry);
            }
        }
        if(retObj != null) {
            b.append("^");
            if(retObj instanceof ResponseEntity) {
                ResponseEntity re = (ResponseEntity)retObj;
                retObj = re.getBody();
            }
            b.append("body").append(":").append(AsyncAuditLog.toTextAndEscape(retObj, LogConfig.httpLogMaxChars));
        }
    }
}
