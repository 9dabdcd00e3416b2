/*
 * Sends HTTP requests over HttpURLConnection and turns each outcome into a traced, reported and
 * audit-logged call. send starts a span and calls sendInternal, which adds dyeing headers, returns
 * a mock reply if there is one, and otherwise does the exchange and gunzips the body. send then
 * maps the URI, status and body through VirtualServiceMapping to get ids and a return code, stops
 * the span, counts failures per target address in UrlClientErrorCounter, and writes the log line.
 * Exceptions are caught and turned into a response with code 999. The static header-name sets and
 * the logAllHeaders flag are shared by every instance and decide which headers the audit line
 * shows.
 */
package com.garnovel.common.http;

import com.garnovel.common.auditlog.AsyncAuditLog;
import com.garnovel.common.auditlog.LogConfig;
import com.garnovel.common.auditlog.SlowConfig;
import com.garnovel.common.envconfig.Mocked;
import com.garnovel.common.envconfig.VirtualServiceMapping;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import krpc.rpc.bootstrap.spring.ReportUtils;
import krpc.rpc.core.VirtualServiceClosure;
import krpc.rpc.core.proto.RpcMeta;
import krpc.rpc.util.compress.GZip;
import krpc.trace.Span;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlClient {
    private static final Logger log = LoggerFactory.getLogger(UrlClient.class);
    /**
     * Per-instance sequence number for audit lines; logInternal sets it back to 0 once it reaches
     * 10,000,000.
     */
    private AtomicInteger seq = new AtomicInteger(0);
    /**
     * Lower-cased names of headers copied into the audit line; starts with content-type and
     * content-length.
     */
    private static Set<String> logHeaderNames = new HashSet<String>();
    /**
     * When true, every request and response header is logged whatever logHeaderNames holds.
     */
    public static boolean logAllHeaders = false;
    /**
     * Lower-cased header names whose values are logged as "***".
     */
    private static Set<String> maskHeaderNames = new HashSet<String>();
    private static GZip gzip = new GZip();

    static {
        logHeaderNames.add("content-type");
        logHeaderNames.add("content-length");
    }

    /**
     * Adds comma-separated names, lower-cased, to the names already present; nothing is removed,
     * and null or "" does nothing. Entries are not trimmed, so "a, b" adds "a" and " b".
     */
    public static void initLogHeaderNames(String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        String[] ss = s.split(",");
        for (String t : ss) {
            logHeaderNames.add(t.toLowerCase());
        }
    }

    /**
     * Same format as initLogHeaderNames; request and response headers with these names are logged
     * with the value "***".
     */
    public static void initMaskHeaderNames(String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        String[] ss = s.split(",");
        for (String t : ss) {
            maskHeaderNames.add(t.toLowerCase());
        }
    }

    String getTargetAddrs(String url) {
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

    public UrlRequest newRequest() {
        return new com.garnovel.common.http.UrlRequest();
    }

    /**
     * The content parser type always gets the body, and the custom one only when rawContent is
     * false; every other type gets "".
     */
    String genResStr(UrlResponse res, VirtualServiceMapping.HttpParseInfo hpi) {
        if (hpi.parserType == VirtualServiceMapping.PARSER_TYPE_CONTENT) {
            return res.getBodyAsString();
        }

        if (hpi.parserType == VirtualServiceMapping.PARSER_TYPE_CUSTOM && !hpi.rawContent) {
            return res.getBodyAsString();
        }

        return "";
    }

    /**
     * Only the header parser type reads an error code from a response header, looked up by
     * lower-cased name; a missing header gives "".
     */
    String genHeaderErrorCode(UrlResponse res, VirtualServiceMapping.HttpParseInfo hpi) {
        if (hpi.parserType == VirtualServiceMapping.PARSER_TYPE_HEADER) {
            return res.headers.getOrDefault(hpi.headerName.toLowerCase(), "");
        }
        return "";
    }

    /**
     * Does not throw for a failed exchange: an Exception from sending or mapping comes back as a
     * response with code 999, and the span is stopped on both paths.
     */
    public UrlResponse send(UrlRequest req) {
        // The span starts before sendInternal, so its duration covers the mock check, the connect
        // and the body read.
        Span span = Trace.startAsync("HTTP", "SEND");
        TraceContext ctx = Trace.currentContext();
        // When no parse info comes back, resStr and headerErrorCode stay null for mappingHttp.
        VirtualServiceMapping.HttpParseInfo hpi = VirtualServiceMapping.getHttpParseInfo(req.uri);
        try {
            UrlResponse res = sendInternal(req);
            String resStr = null;
            String headerErrorCode = null;
            if (hpi != null) {
                resStr = genResStr(res, hpi);
                headerErrorCode = genHeaderErrorCode(res, hpi);
            }
            VirtualServiceClosure vc = VirtualServiceMapping.mappingHttp(req.uri, res.getHttpCode(),
                    null, resStr, res.getBody(), headerErrorCode);
            span.setServiceIdMsgId(vc.getServiceId(), vc.getMsgId());
            span.changeAction(vc.getMsgName());
            // Success is the mapped return code being 0, not the raw HTTP status, so a 200 can
            // still count as an error.
            boolean ok = vc.getRetCode() == 0;
            span.stop(ok);
            if (!ok) {
                UrlClientErrorCounter.addErrorCount(getTargetAddrs(req.url));
            }
            log(vc, span, ctx, req, res);
            return res;
        } catch (Exception e) {
            // Code 999 stands for "no HTTP status" and is passed with the exception so the mapping
            // can choose ids for the failure.
            VirtualServiceClosure vc = VirtualServiceMapping.mappingHttp(req.uri, 999, e, null, null, null);
            span.setServiceIdMsgId(vc.getServiceId(), vc.getMsgId());
            span.changeAction(vc.getMsgName());
            span.stop(false);
            log.error("send http request exception", e);
            UrlClientErrorCounter.addErrorCount(getTargetAddrs(req.url));
            // A missing message falls back to the class name, so a bare NullPointerException logs
            // as "java.lang.NullPointerException" rather than null.
            String message = e.getMessage();
            if (message == null) {
                message = e.getClass().getName();
            }
            // appendRes recognises code 999 and logs this message as the exception field.
            UrlResponse res = new UrlResponse(999, message);
            log(vc, span, ctx, req, res);
            return res;
        }
    }

    /**
     * Wraps logging so a failure while reporting or formatting is logged but never replaces the
     * response send returns.
     */
    private void log(VirtualServiceClosure vc, Span span, TraceContext ctx, UrlRequest req, UrlResponse res) {
        try {
            logInternal(vc, span, ctx, req, res);
        } catch (Exception e) {
            log.error("logInternal exception", e);
        }
    }

    /**
     * Reports the closure every time and warns about slow calls, and only then, if HTTP audit
     * logging is on, builds one line of ",   "-separated fields: time, connection, sequence,
     * trace, span, ids, name, code, duration, request, response, extras.
     */
    private void logInternal(VirtualServiceClosure vc, Span span, TraceContext ctx, UrlRequest req, UrlResponse res)
            throws MalformedURLException, URISyntaxException {
        RpcMeta.Trace trace = ctx.getTrace();
        long duration = span.getTimeUsedMicros();
        String traceId = trace.getTraceId();
        long responseTimeMicros = AsyncAuditLog.nowTs(ctx, span);
        vc.setTimeUsedMicros(duration).setResponseTimeMicros(responseTimeMicros);
        vc.setStressAndAtp(ctx.getTrace());
        ReportUtils.report(vc);
        String path = vc.getMsgName();
        // Duration is in microseconds and the limit in milliseconds, so a limit of 500 warns at
        // 500,000 micros or more.
        if (duration >= SlowConfig.slowHttpMillis * 1000L) {
            log.warn("SLOW HTTP request:" + req.url + ", ts=" + duration + ", traceId=" + traceId);
        }
        if (!AsyncAuditLog.isHttpEnabled()) {
            return;
        }
        String timestamp = AsyncAuditLog.now(ctx, span);
        int port = req.uri.getPort();
        // -1 means the URI names no port: "https" in any case gives 443, and every other scheme,
        // null included, gives 80.
        if (port == -1) {
            if (req.uri.getScheme() != null && req.uri.getScheme().compareToIgnoreCase("https") == 0) {
                port = 443;
            } else {
                port = 80;
            }
        }
        String connId = req.uri.getHost() + ":" + port + ":" + 0;
        int sequence = seq.incrementAndGet();
        // The reset takes effect only if no other thread has incremented in between; otherwise a
        // later call at or above the limit resets it.
        if (sequence >= 10000000) {
            seq.compareAndSet(sequence, 0);
        }
        // Mocked calls never open a connection, so a fixed id replaces host and port.
        if (Mocked.get()) {
            connId = "mock_conn:0:0";
        }
        String spanId = span.getSpanId();
        int serviceId = vc.getServiceId();
        int msgId = vc.getMsgId();
        int retCode = vc.getRetCode();
        String serviceNameMsgName = "HTTP." + path;
        StringBuilder extraInfo = new StringBuilder();
        // Headers from the request map go into the extras field, after the dyeing headers that
        // sendInternal added.
        AsyncAuditLog.appendKeyValue("dyeing", req.headers.get("x-dyeing"), extraInfo);
        AsyncAuditLog.appendKeyValue("stressDyeing", req.headers.get("x-stress-dyeing"), extraInfo);
        AsyncAuditLog.appendKeyValue("atpId", req.headers.get("x-atp-id"), extraInfo);
        AsyncAuditLog.appendKeyValue("mockSource", req.headers.get("x-mock-source"), extraInfo);
        AsyncAuditLog.appendRetry(ctx, extraInfo);
        String dnsIp = IpAdressUtils.getDnsIp(req.uri.getHost());
        AsyncAuditLog.appendKeyValue("dnsIp", dnsIp, extraInfo);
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
        appendReq(b, req);
        b.append(",   ");
        appendRes(b, res);
        b.append(",   ");
        b.append(extraInfo);
        AsyncAuditLog.logHttp(b.toString());
    }

    /**
     * Builds "name:value" items joined by "^": the method, then the escaped query, the selected
     * headers and the body cut to httpLogMaxChars. For example, a GET to "?a=1" starts
     * "method:GET^queryString:a=1".
     */
    void appendReq(StringBuilder b, UrlRequest req) {
        b.append("method").append(":").append(req.method);
        String queryString = req.uri.getQuery();
        if (queryString != null && !queryString.isEmpty()) {
            b.append("^");
            b.append("queryString").append(":").append(AsyncAuditLog.escapeText(queryString));
        }
        if (req.headers != null) {
            for (Map.Entry<String, String> entry : req.headers.entrySet()) {
                String lkey = entry.getKey().toLowerCase();
                // A Content-Length of "0" on a GET is left out even when content-length is a
                // logged name; the method must be exactly "GET".
                if ((logAllHeaders || logHeaderNames.contains(lkey))
                        && !(lkey.equals("content-length") && req.method.equals("GET") && entry.getValue().equals("0"))) {
                    b.append("^");
                    appendHeader(b, entry);
                }
            }
        }
        if (req.bodyStr != null && !req.bodyStr.isEmpty()) {
            b.append("^");
            b.append("body").append(":").append(AsyncAuditLog.escapeText(req.bodyStr, LogConfig.httpLogMaxChars));
        }
    }

    /**
     * Matching is case-insensitive, but the header name is written as it was given.
     */
    private void appendHeader(StringBuilder b, Map.Entry<String, String> entry) {
        if (maskHeaderNames.contains(entry.getKey().toLowerCase())) {
            b.append(entry.getKey()).append(":").append("***");
        } else {
            b.append(entry.getKey()).append(":").append(AsyncAuditLog.escapeText(entry.getValue()));
        }
    }

    /**
     * A code of 999 logs only the exception message, with no headers or body; otherwise the status
     * comes first, then the selected headers and the non-empty log form of the body.
     */
    void appendRes(StringBuilder b, UrlResponse res) {
        if (res.getHttpCode() == 999) {
            b.append("exception").append(":").append(AsyncAuditLog.escapeText(res.getHttpMsg()));
            return;
        }
        b.append("httpCode").append(":").append(res.getHttpCode());
        if (res.headers != null) {
            for (Map.Entry<String, String> entry : res.headers.entrySet()) {
                if (logAllHeaders || logHeaderNames.contains(entry.getKey().toLowerCase())) {
                    b.append("^");
                    appendHeader(b, entry);
                }
            }
        }
        if (res.body != null) {
            String s = res.getBodyAsLog();
            if (!s.isEmpty()) {
                b.append("^");
                b.append("body").append(":").append(AsyncAuditLog.escapeText(s, LogConfig.httpLogMaxChars));
            }
        }
    }

    /**
     * Dyeing headers go in before the mock check, so a mock sees them too. A non-null mock reply
     * is returned without any network call.
     */
    private UrlResponse sendInternal(UrlRequest req) throws Exception {
        HttpDyeing.addHeaders(req.headers);
        UrlResponse mockRes = UrlClientMockUtils.mock(req);
        if (mockRes != null) {
            return mockRes;
        }
        HttpURLConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            URL url = new URL(req.url);
            conn = (HttpURLConnection) url.openConnection();
            int contentLength = (req.bodyBytes != null) ? req.bodyBytes.length : 0;
            conn.setRequestMethod(req.method);
            conn.setDoInput(true);
            // Output is enabled only for a non-empty body, so an empty or null bodyBytes sends no
            // body at all.
            conn.setDoOutput((contentLength > 0));
            conn.setUseCaches(false);
            conn.setReadTimeout(req.readTimeout);
            conn.setConnectTimeout(req.connectTimeout);
            for (Map.Entry<String, String> entry : req.headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
            if (contentLength > 0) {
                // This is set after the header loop, so it replaces any Content-Length the caller
                // gave with the real byte count.
                conn.setRequestProperty("Content-Length", String.valueOf(contentLength));
                out = conn.getOutputStream();
                if (req.bodyBytes != null) {
                    out.write(req.bodyBytes);
                    out.flush();
                }
                out.close();
                // Cleared so the finally block does not close the stream a second time.
                out = null;
            }
            UrlResponse res = new UrlResponse();
            res.httpCode = conn.getResponseCode();
            res.httpMsg = conn.getResponseMessage();
            Map<String, List<String>> map = conn.getHeaderFields();
            if (map != null) {
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    // The status line comes back under a null key and is skipped. For repeated
                    // headers, only the first value is kept.
                    if (entry.getKey() != null && !entry.getKey().isEmpty()) {
                        res.addHeader(entry.getKey(), entry.getValue().get(0));
                    }
                }
            }
            // A status of 400 and above carries its body on the error stream (getInputStream
            // throws), which is null when the reply has no body.
            in = res.httpCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            // A null stream becomes empty, so the read loop yields a zero-length body rather than
            // failing.
            if (in == null) in = InputStream.nullInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] temp = new byte[1024];
            int n = 0;
            // Reads 1 KB at a time until end of stream, so the whole body is held in memory.
            while ((n = in.read(temp)) != -1) {
                bos.write(temp, 0, n);
            }
            res.body = bos.toByteArray();
            bos.close();
            bos = null;
            in.close();
            in = null;
            // Clearing these references leaves the finally block only streams and connections
            // still open after an exception.
            conn.disconnect();
            conn = null;
            String contentEncoding = res.getHeader("content-encoding");
            // Only the exact lower-case value "gzip" triggers decompression, and an empty body is
            // left as it is. The headers kept in the response still describe the compressed reply.
            if (contentEncoding != null && contentEncoding.equals("gzip")) {
                if (res.body != null && res.body.length > 0) {
                    res.body = gzip.unzip(res.body);
                }
            }
            return res;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    // Checks certificate chains with the platform's default trust manager.
    public static class MyX509TrustManager implements X509TrustManager {
        /**
         * Loaded when each instance is built; construction fails with IllegalStateException when
         * the platform gives no X509 trust manager.
         */
        private final X509TrustManager defaultTrustManager = loadDefaultTrustManager();

        /**
         * A factory set up with a null KeyStore uses the platform's default certificate store. The
         * first X509TrustManager it returns is used.
         */
        private static X509TrustManager loadDefaultTrustManager() {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("no default X509TrustManager available");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }

    // Checks host names with the platform's default host name verifier.
    public static class MyHostnameVerifier implements HostnameVerifier {
        /**
         * The default verifier is read on each call, so a default set later through
         * HttpsURLConnection applies to calls after that.
         */
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }
}
