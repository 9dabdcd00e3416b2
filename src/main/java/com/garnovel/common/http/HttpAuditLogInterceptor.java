package com.garnovel.common.http;

import com.garnovel.common.auditlog.AsyncAuditLog;
import com.garnovel.common.auditlog.LogConfig;
import com.garnovel.common.auditlog.SlowConfig;
import com.garnovel.common.envconfig.Mocked;
import com.garnovel.common.envconfig.VirtualServiceMapping;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import krpc.rpc.bootstrap.spring.ReportUtils;
import krpc.rpc.core.VirtualServiceClosure;
import krpc.trace.Span;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.LinkedCaseInsensitiveMap;
import org.springframework.util.StreamUtils;

/**
 * The RestTemplate counterpart of UrlClient and WebClientUtilsAspect. It adds the dyeing headers,
 * answers from HttpMockUtils when a mock matches and otherwise runs the request. Each call is
 * timed in an async "HTTP SEND" span, mapped to virtual service and msg ids, counted per target in
 * HttpErrorCounter when its retCode is nonzero, reported, logged if slow, and written as one HTTP
 * audit line, in the same format, when HTTP audit is enabled.
 */
public class HttpAuditLogInterceptor implements ClientHttpRequestInterceptor {
    private static final Logger log = LoggerFactory.getLogger(HttpAuditLogInterceptor.class);

    private AtomicInteger seq = new AtomicInteger(0);

    /**
     * Headers written to the line, the defaults of UrlClient and WebClientUtilsAspect.
     */
    private static final Set<String> logHeaderNames = new HashSet<>(Arrays.asList("content-type", "content-length"));

    /**
     * The reply is read whole here, so the caller gets it back as a SimpleRestClientHttpResponse.
     * Exceptions, including a mock's "throw", are logged and rethrown. A status HttpStatus does not
     * know, e.g. 599, throws "No matching constant for [599]" after the line is written;
     * RestServicePlugin reads the code back from that message.
     */
    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // Dyeing headers are added before mocking, so mocked calls see the same headers as real
        // ones; a header the caller set is kept.
        Map<String, String> reqHeaders = new LinkedCaseInsensitiveMap<>();
        reqHeaders.putAll(request.getHeaders().toSingleValueMap());
        HttpDyeing.addHeaders(reqHeaders);
        reqHeaders.forEach(request.getHeaders()::addIfAbsent);

        Span span = Trace.startAsync("HTTP", "SEND");
        TraceContext ctx = Trace.currentContext();
        HttpCallInfo callInfo = new HttpCallInfo();
        callInfo.uri = request.getURI();
        callInfo.method = request.getMethodValue();
        callInfo.reqHeaders = reqHeaders;
        callInfo.reqBodyStr = new String(body, StandardCharsets.UTF_8);
        UrlResponse res = new UrlResponse();
        HttpHeaders resHeaders;
        try {
            ClientHttpResponse response = HttpMockUtils.mock(callInfo);
            if (response == null) {
                response = execution.execute(request, body);
            }
            try {
                res.httpCode = response.getRawStatusCode();
                res.httpMsg = response.getStatusText();
                resHeaders = response.getHeaders();
                resHeaders.forEach((k, v) -> res.addHeader(k, v.isEmpty() ? "" : v.get(0)));
                res.body = readBody(response);
            } finally {
                response.close();
            }
        } catch (IOException | RuntimeException e) {
            callInfo.httpCode = 999;
            finish(span, ctx, callInfo, null, e);
            throw e;
        }
        finish(span, ctx, callInfo, res, null);
        return new SimpleRestClientHttpResponse(HttpStatus.valueOf(res.httpCode), resHeaders, res.body);
    }

    /**
     * The JDK connection gives the body of a 4xx/5xx reply on its error stream and throws for an
     * error reply without a body, which is read here as an empty body.
     */
    static byte[] readBody(ClientHttpResponse response) throws IOException {
        try {
            return StreamUtils.copyToByteArray(response.getBody());
        } catch (IOException e) {
            if (response.getRawStatusCode() >= 400) {
                return new byte[0];
            }
            throw e;
        }
    }

    /**
     * Never throws, so auditing cannot change what the caller gets. res is null for an exception.
     */
    void finish(Span span, TraceContext ctx, HttpCallInfo callInfo, UrlResponse res, Throwable e) {
        try {
            VirtualServiceClosure vc;
            if (res == null) {
                vc = VirtualServiceMapping.mappingHttp(callInfo.uri, 999, e, null, null, null);
            } else {
                callInfo.httpCode = res.httpCode;
                callInfo.resHeaders = res.headers;
                callInfo.resBody = res.body;
                callInfo.resBodyStr = res.getBodyAsString();
                VirtualServiceMapping.HttpParseInfo hpi = VirtualServiceMapping.getHttpParseInfo(callInfo.uri);
                // Only the header parser type reads an error code from a response header.
                if (hpi != null && hpi.parserType == VirtualServiceMapping.PARSER_TYPE_HEADER) {
                    callInfo.headerErrorCode = res.headers.getOrDefault(hpi.headerName.toLowerCase(), "");
                }
                vc = VirtualServiceMapping.mappingHttp(callInfo.uri, callInfo.httpCode, null,
                        callInfo.resBodyStr, callInfo.resBody, callInfo.headerErrorCode);
            }
            span.setServiceIdMsgId(vc.getServiceId(), vc.getMsgId());
            span.changeAction(vc.getMsgName());
            boolean ok = vc.getRetCode() == 0;
            span.stop(ok);
            if (!ok) {
                // Counted per host[:port] as written, like UrlClient and WebClientUtilsAspect.
                HttpErrorCounter.addErrorCount(callInfo.uri.getRawAuthority());
            }
            logInternal(vc, span, ctx, callInfo, res, e);
        } catch (Exception ex) {
            log.error("logInternal exception", ex);
        }
    }

    private void logInternal(VirtualServiceClosure vc, Span span, TraceContext ctx, HttpCallInfo callInfo,
            UrlResponse res, Throwable e) {
        long duration = span.getTimeUsedMicros();
        String traceId = ctx.getTrace().getTraceId();
        vc.setTimeUsedMicros(duration).setResponseTimeMicros(AsyncAuditLog.nowTs(ctx, span));
        vc.setStressAndAtp(ctx.getTrace());
        // Reporting and the slow warning run even when the HTTP audit log is disabled.
        ReportUtils.report(vc);
        if (duration >= SlowConfig.slowHttpMillis * 1000L) {
            log.warn("SLOW HTTP request:" + callInfo.uri + ", ts=" + duration + ", traceId=" + traceId);
        }
        if (!AsyncAuditLog.isHttpEnabled()) {
            return;
        }
        URI uri = callInfo.uri;
        int port = uri.getPort();
        if (port == -1) {
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }
        String connId = Mocked.get() ? "mock_conn:0:0" : uri.getHost() + ":" + port + ":0";
        int sequence = seq.incrementAndGet();
        if (sequence >= 10000000) {
            seq.compareAndSet(sequence, 0);
        }
        StringBuilder extraInfo = new StringBuilder();
        AsyncAuditLog.appendKeyValue("dyeing", callInfo.reqHeaders.get("x-dyeing"), extraInfo);
        AsyncAuditLog.appendKeyValue("stressDyeing", callInfo.reqHeaders.get("x-stress-dyeing"), extraInfo);
        AsyncAuditLog.appendKeyValue("atpId", callInfo.reqHeaders.get("x-atp-id"), extraInfo);
        AsyncAuditLog.appendKeyValue("mockSource", callInfo.reqHeaders.get("x-mock-source"), extraInfo);
        AsyncAuditLog.appendRetry(ctx, extraInfo);
        AsyncAuditLog.appendKeyValue("dnsIp", IpAdressUtils.getDnsIp(uri.getHost()), extraInfo);

        StringBuilder b = new StringBuilder();
        b.append(AsyncAuditLog.now(ctx, span)).append(",   ");
        b.append(connId).append(",   ");
        b.append(sequence).append(",   ");
        b.append(traceId).append(",   ");
        b.append(span.getSpanId()).append(",   ");
        b.append(vc.getServiceId()).append(",   ");
        b.append(vc.getMsgId()).append(",   ");
        b.append("HTTP.").append(vc.getMsgName()).append(",   ");
        b.append(vc.getRetCode()).append(",   ");
        b.append(duration).append(",   ");
        appendReq(b, callInfo);
        b.append(",   ");
        appendRes(b, res, e);
        b.append(",   ");
        b.append(extraInfo);
        AsyncAuditLog.logHttp(b.toString());
    }

    void appendReq(StringBuilder b, HttpCallInfo callInfo) {
        b.append("method").append(":").append(callInfo.method);
        String queryString = callInfo.uri.getQuery();
        if (queryString != null && !queryString.isEmpty()) {
            b.append("^queryString:").append(AsyncAuditLog.escapeText(queryString));
        }
        for (Map.Entry<String, String> entry : callInfo.reqHeaders.entrySet()) {
            String lkey = entry.getKey().toLowerCase();
            // A GET with Content-Length "0" is left out, as in UrlClient.
            if (logHeaderNames.contains(lkey)
                    && !(lkey.equals("content-length") && callInfo.method.equals("GET") && entry.getValue().equals("0"))) {
                b.append("^").append(entry.getKey()).append(":").append(AsyncAuditLog.escapeText(entry.getValue()));
            }
        }
        if (!callInfo.reqBodyStr.isEmpty()) {
            b.append("^body:").append(AsyncAuditLog.escapeText(callInfo.reqBodyStr, LogConfig.httpLogMaxChars));
        }
    }

    void appendRes(StringBuilder b, UrlResponse res, Throwable e) {
        if (res == null) {
            String message = e.getMessage();
            b.append("exception:").append(AsyncAuditLog.escapeText(message != null ? message : e.getClass().getName()));
            return;
        }
        b.append("httpCode").append(":").append(res.httpCode);
        for (Map.Entry<String, String> entry : res.headers.entrySet()) {
            if (logHeaderNames.contains(entry.getKey())) {
                b.append("^").append(entry.getKey()).append(":").append(AsyncAuditLog.escapeText(entry.getValue()));
            }
        }
        String s = res.getBodyAsLog();
        if (!s.isEmpty()) {
            b.append("^body:").append(AsyncAuditLog.escapeText(s, LogConfig.httpLogMaxChars));
        }
    }

    /**
     * A reply held in memory: the buffered real reply returned by intercept, or a mock reply built
     * by HttpMockUtils.
     */
    public static class SimpleRestClientHttpResponse implements ClientHttpResponse {
        private final HttpStatus status;
        private final HttpHeaders headers;
        private final byte[] body;

        public SimpleRestClientHttpResponse(HttpStatus status, HttpHeaders headers, byte[] body) {
            this.status = status;
            this.headers = headers;
            this.body = body != null ? body : new byte[0];
        }

        @Override
        public HttpStatus getStatusCode() {
            return status;
        }

        @Override
        public int getRawStatusCode() {
            return status.value();
        }

        @Override
        public String getStatusText() {
            return status.getReasonPhrase();
        }

        @Override
        public HttpHeaders getHeaders() {
            return headers;
        }

        @Override
        public InputStream getBody() {
            return new ByteArrayInputStream(body);
        }

        @Override
        public void close() {
        }
    }
}
