/*
 * Lets configured mock rules answer outgoing HTTP calls, for both HttpCallInfo-based calls and
 * WebClient calls. Each entry point needs an RpcApp, its MockPlugin and a current trace context.
 * It passes the plugin the message names derived from the URL and a lazily built request map, and
 * records in Mocked whether a rule matched. A matching result becomes either a ClientHttpResponse
 * or a Mono of ResponseEntity. A result with "throw" becomes an exception seen by the caller,
 * while any other failure is logged and returns null, the same value as no match.
 */
package com.garnovel.common.http;

import com.garnovel.common.envconfig.Mocked;

import io.netty.util.CharsetUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import krpc.common.Json;
import krpc.rpc.bootstrap.RpcApp;
import krpc.rpc.bootstrap.spring.SpringBootstrap;
import krpc.rpc.core.MockPlugin;
import krpc.rpc.util.TypeSafe;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import reactor.core.publisher.Mono;

public class HttpMockUtils extends UrlClientMockUtils {
    private static final Logger log = LoggerFactory.getLogger(HttpMockUtils.class);

    /**
     * The request map is parsed on the first getMap call and cached in params. If the plugin never
     * asks for it, the URL and body are never parsed.
     */
    static class RestTemplateDelayedMapImpl implements MockPlugin.DelayedMap {
        HttpCallInfo callInfo;
        String url;
        Map<String, Object> params;
        RestTemplateDelayedMapImpl(HttpCallInfo callInfo, String url) {
            this.callInfo = callInfo;
            this.url = url;
        }
        public Map<String, Object> getMap() {
            if (params != null) return params;
            params = new HashMap<String, Object>();
            if (callInfo.reqHeaders != null) {
                params.put("headers", callInfo.reqHeaders);
            }
            // The method is uppercased so rules match "GET" whatever case the caller used.
            // callInfo.method must be non-null here.
            params.put("method", callInfo.method.toUpperCase());
            params.put("host", parseHost(url));

            // Query and body fields are merged flat after the fixed keys. A query parameter named
            // "host" or "method" therefore overwrites those keys, and a body field overwrites a
            // query field of the same name.
            Map<String, String> queryParams = parseQueryString(url);
            if (queryParams != null) {
                params.putAll(queryParams);
            }

            Map<String, Object> bodyParams = parseContent(callInfo.reqBodyStr);
            if (bodyParams != null) {
                params.putAll(bodyParams);
            }

            return params;
        }
    }

    static ClientHttpResponse convertToClientHttpResponse(Map<String, Object> res) {
        // The status comes from "httpCode" and defaults to 200. A code with no matching HttpStatus
        // makes valueOf throw, and mock() then logs the error and returns null.
        HttpStatus status = HttpStatus.valueOf(TypeSafe.anyToInt(res.get("httpCode"), 200));

        HttpHeaders httpHeaders = new HttpHeaders();
        Map<String, Object> map = TypeSafe.anyToMap(res.get("headers"));
        if (map != null) {
            map.forEach((k, v)->{
                // Header names are lowercased so the content-type check below finds the header
                // whatever case the rule used.
                httpHeaders.add(k.toLowerCase(), TypeSafe.anyToString(v));
            });
        }

        if (!httpHeaders.containsKey("content-type")) {
            // When the rule gives no content type, JSON is assumed. The chosen content type is
            // also passed to parseResBody to build the body text.
            httpHeaders.add("content-type", "application/json; charset=utf-8");
        }

        // Every key except httpCode, httpMsg and headers becomes part of the body, and the
        // LinkedHashMap keeps the rule's field order. For example, {httpCode:404, code:1, msg:"x"}
        // yields status 404 with body fields code and msg.
        Map<String, Object> bodyMap = new LinkedHashMap<>();
        bodyMap.putAll(res);
        bodyMap.remove("httpCode");
        bodyMap.remove("httpMsg");
        bodyMap.remove("headers");
        byte[] bodyBytes;
        // A "bytes" key selects a raw byte body from parseBytesResBody. Otherwise the text body is
        // encoded as UTF-8.
        if (bodyMap.containsKey("bytes")) {
            bodyBytes = parseBytesResBody(bodyMap);
        } else {
            String contentType = TypeSafe.anyToString(httpHeaders.get("content-type"), "");
            String bodyString = parseResBody(contentType, bodyMap);
            bodyBytes = bodyString.getBytes(CharsetUtil.UTF_8);
        }

        return new HttpAuditLogInterceptor.SimpleRestClientHttpResponse(status, httpHeaders, bodyBytes);
    }

    private static ClientHttpResponse mockInternal(HttpCallInfo callInfo) {
        RpcApp app = SpringBootstrap.instance.getRpcApp();
        // If the app, the plugin or the trace context is missing, the method returns null, meaning
        // no mock.
        if (app == null) return null;

        MockPlugin mp = app.getMockPlugin();
        if (mp == null) return null;

        TraceContext ctx = Trace.currentContext();
        if (ctx == null) return null;

        String url = callInfo.uri.toString();
        RestTemplateDelayedMapImpl dm = new RestTemplateDelayedMapImpl(callInfo, url);
        List<String> msgNames = genMsgNames(url);
        Map<String, Object> res = mp.mock(ctx.getTrace(), msgNames, dm);
        // Mocked.set is called with false as well as true, so the flag reflects this call and not
        // an earlier one.
        Mocked.set(res != null);
        if (res != null) {
            // A "throw" key turns the match into a failure. The "mock exception: " prefix is what
            // mock() uses to tell it apart from internal errors.
            String exception = TypeSafe.anyToString(res.get("throw"));
            if (exception != null) {
                throw new RuntimeException("mock exception: " + exception);
            }
            return convertToClientHttpResponse(res);
        }
        return null;
    }

    static ClientHttpResponse mock(HttpCallInfo callInfo) {
        try {
            return mockInternal(callInfo);
        } catch (Exception e) {
            String message = e.getMessage();
            // Deliberate mock failures are rethrown to the caller. Every other exception, such as
            // an unknown status code, is logged and treated as no mock.
            if (message != null && message.startsWith("mock exception:")) {
                throw e;
            }
            log.error("mock exception", e);
            return null;
        }
    }

    /**
     * Builds the same lazy request map as RestTemplateDelayedMapImpl, here from the WebClient
     * call's method, URI, headers and body string.
     */
    static class WebClientDelayedMapImpl implements MockPlugin.DelayedMap {
        HttpMethod method;
        String uri;
        Map<String, String> headers;
        String bodyValue;
        Map<String, Object> params;
        WebClientDelayedMapImpl(HttpMethod method, String uri, Map<String, String> headers, String bodyValue) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.bodyValue = bodyValue;
        }
        public Map<String, Object> getMap() {
            if (params != null) return params;
            params = new HashMap<String, Object>();
            if (headers != null) {
                params.put("headers", headers);
            }
            params.put("method", method.toString().toUpperCase());
            params.put("host", parseHost(uri));

            Map<String, String> queryParams = parseQueryString(uri);
            if (queryParams != null) {
                params.putAll(queryParams);
            }

            Map<String, Object> bodyParams = parseContent(bodyValue);
            if (bodyParams != null) {
                params.putAll(bodyParams);
            }

            return params;
        }
    }

    /**
     * When bodyResCls is String, the body is the serialized text; for any other class that text is
     * converted with Json.toObject. Unlike convertToClientHttpResponse, this path has no "bytes"
     * handling.
     */
    static ResponseEntity<Object> convertToResponseEntity(Map<String, Object> res, Class bodyResCls) {
        MultiValueMap<String, String> headers = new LinkedMultiValueMap();
        Map<String, Object> map = TypeSafe.anyToMap(res.get("headers"));
        if (map != null) {
            map.forEach((k, v)->{
                headers.add(k.toLowerCase(), TypeSafe.anyToString(v));
            });
        }
        if (!headers.containsKey("content-type")) {
            headers.add("content-type", "application/json; charset=utf-8");
        }

        HttpStatus status = HttpStatus.valueOf(TypeSafe.anyToInt(res.get("httpCode"), 200));

        Map<String, Object> bodyMap = new LinkedHashMap<>();
        bodyMap.putAll(res);
        bodyMap.remove("httpCode");
        bodyMap.remove("httpMsg");
        bodyMap.remove("headers");
        String contentType = TypeSafe.anyToString(headers.get("content-type"), "");
        String bodyString = parseResBody(contentType, bodyMap);
        Object body = null;
        if (bodyResCls.equals(String.class)) {
            body = bodyString;
        } else {
            body = Json.toObject(bodyString, bodyResCls);
        }
        return new ResponseEntity<Object>(body, headers, status);
    }

    static Mono<ResponseEntity<String>> convertWebClientMockDataToRes(Map<String, Object> res) {
        // The body is always converted to a String, so the Mono carries the text form of the
        // mocked body.
        ResponseEntity responseEntity = convertToResponseEntity(res, String.class);
        return Mono.just(responseEntity);
    }

    /**
     * Returns null when the app, plugin or trace context is missing or no rule matched, and throws
     * when the match carries "throw".
     */
    static Mono<ResponseEntity<String>> mockInternal(HttpMethod method, String uri, Map<String, String> headers, String bodyValue) {
        RpcApp app = SpringBootstrap.instance.getRpcApp();
        if (app == null) return null;

        MockPlugin mp = app.getMockPlugin();
        if (mp == null) return null;

        TraceContext ctx = Trace.currentContext();
        if (ctx == null) return null;

        WebClientDelayedMapImpl dm = new WebClientDelayedMapImpl(method, uri, headers, bodyValue);
        List<String> msgNames = genMsgNames(uri);
        Map<String, Object> res = mp.mock(ctx.getTrace(), msgNames, dm);
        Mocked.set(res != null);
        if (res != null) {
            String exception = TypeSafe.anyToString(res.get("throw"));
            if (exception != null) {
                throw new RuntimeException("mock exception: " + exception);
            }
            return convertWebClientMockDataToRes(res);
        }
        return null;
    }

    static Mono<ResponseEntity<String>> mock(HttpMethod method, String uri, Map<String, String> headers, String bodyValue) {
        try {
            Mono<ResponseEntity<String>> mono = mockInternal(method, uri, headers, bodyValue);
            return mono;
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && message.startsWith("mock exception:")) {
                // In this variant a deliberate failure is returned as an error Mono instead of
                // being thrown. Other errors return null, as in the synchronous variant.
                return Mono.error(e);
            }
            log.error("mock exception", e);
            return null;
        }
    }
}
