/*
 * Holds an outgoing HTTP request built with chained setters for the method, the URL with its
 * parsed URI, headers, timeouts and body. Timeouts start from the static defaults, and a string
 * body keeps its text in bodyStr next to the encoded bytes so the mock parameter map can parse it
 * as JSON.
 */
package com.garnovel.common.http;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UrlRequest {

    /**
     * These are read only in the constructor, so changing them affects requests created
     * afterwards.
     */
    public static int defaultReadTimeout = 3000; // in millsecond
    public static int defaultConnectionTimeout = 3000; // in millsecond

    String method = "GET"; // 统一用大写字母
    String url = "";
    Map<String, String> headers = new HashMap<>();
    int connectTimeout = 3000;
    int readTimeout = 3000;
    byte[] bodyBytes = null; // Attention: must be null initially
    URI uri = null;

    // mockplugin的输入参数
    String bodyStr = null;

    public UrlRequest() {
        connectTimeout = defaultConnectionTimeout;
        readTimeout = defaultReadTimeout;
    }

    public UrlRequest setMethod(String method) {
        // Stored in upper case; a null method throws NullPointerException.
        this.method = method.toUpperCase();
        return this;
    }

    // 一般用来查询所用的URL
    public UrlRequest setUrl(String url) {
        this.url = url;
        try {
            // The text is parsed as a URL and then converted to a URI, so text that fails either
            // step raises a RuntimeException.
            URL u = new URL(this.url);
            this.uri = u.toURI();
        } catch (Exception e) {
            throw new RuntimeException("invalid uri", e);
        }

        return this;
    }

    // 请求的body数据
    public UrlRequest setBody(byte[] body) {
        // The byte form leaves bodyStr as it was, so a byte-only body gives the mock lookup no
        // body parameters.
        this.bodyBytes = body;
        return this;
    }
    public UrlRequest setBody(String body) {
        // 默认转换为utf8编码
        return setBody(body, StandardCharsets.UTF_8.name());
    }
    public UrlRequest setBody(String body, String charset) {
        try {
            this.bodyStr = body;
            this.bodyBytes = body.getBytes(charset);
        } catch (Exception e) {
            // An unknown charset name falls back to the platform default encoding; bodyStr is
            // already set either way.
            this.bodyBytes = body.getBytes();
        }
        return this;
    }

    public UrlRequest setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public UrlRequest setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public UrlRequest addHeader(String k, String v) {
        // Replaces any existing value for the same key, and keys are case-sensitive here.
        headers.put(k, v);
        return this;
    }
    public UrlRequest addHeader(String k, int v) {
        headers.put(k, String.valueOf(v));
        return this;
    }

}
