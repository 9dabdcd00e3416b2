/*
 * Holds an HTTP response: status, message, headers keyed in lower case, raw body bytes and a
 * lazily decoded body string. getBodyAsString picks the charset from the content-type header and
 * caches the result. getBodyAsLog first checks the content type or the first byte and returns
 * "binary" for bodies that don't look like text.
 */
package com.garnovel.common.http;

import java.util.HashMap;
import java.util.Map;

public class UrlResponse {
    int httpCode = 200;
    String httpMsg = "";
    Map<String, String> headers = new HashMap<>(); // 小写key
    byte[] body;
    String bodyString;

    UrlResponse() {
    }
    UrlResponse(int httpCode, String msg) {
        this.httpCode = httpCode;
        this.httpMsg = msg;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getHttpMsg() {
        return httpMsg;
    }

    public byte[] getBody() {
        return body;
    }

    public String getBodyAsString() {
        // A cached or preset bodyString wins, so a string set by the mock conversion is returned
        // without decoding.
        if (bodyString != null) {
            return bodyString;
        }
        if (body == null || body.length == 0) {
            return "";
        }
        // 查找Content-Type中的charset, 不清楚则用iso-8859-1
        String contentType = headers.get("content-type");
        // For "application/json; charset=UTF-8" the lower-cased value contains "utf-8", giving
        // utf-8; gbk and gb2312 give gbk, and no charset gives iso-8859-1.
        String charset = parseCharset(contentType);
        bodyString = bodyToString(body, charset);
        return bodyString;
    }

    public String getBodyAsLog() {
        if (body == null || body.length == 0) {
            return "";
        }

        if (!isPrintable(body)) {
            return "binary";
        }

        return getBodyAsString();
    }

    private boolean isPrintable(byte[] body) {
        // 根据Content-Type判断是否可打印, 否则认为是binary
        String contentType = headers.get("content-type");
        // Without a content type the body counts as binary, even if it begins with '{'.
        if (contentType == null || contentType.isEmpty()) {
            return false;
        }

        contentType = contentType.toLowerCase();
        if (contentType.contains("application/json")) {
            return true;
        }
        if (contentType.contains("text/xml")) {
            return true;
        }
        if (contentType.contains("text/plain")) {
            return true;
        }
        if (contentType.contains("text/html")) {
            return true;
        }
        if (contentType.contains("application/x-www-form-urlencoded")) {
            return true;
        }

        // 第一个字符为<, { [时, 认为可以打印
        byte firstChar = body[0];
        // This fallback covers other content types; body[0] is reachable because getBodyAsLog only
        // calls this with a non-empty body.
        return firstChar == '<' || firstChar == '{' || firstChar == '[';
    }

    public String getBodyAsString(String charset) {
        // Decodes anew with the given charset on each call, ignoring and not updating the cached
        // bodyString.
        if (body == null) {
            return "";
        }
        return bodyToString(body, charset);
    }

    // 得到charset: gbk/utf-8/iso-8859-1
    private String parseCharset(String contentType) {
        if (contentType == null || contentType.isEmpty()) {
            return "iso-8859-1";
        }
        contentType = contentType.toLowerCase();
        if (contentType.contains("gbk") || contentType.contains("gb2312")) {
            return "gbk";
        }
        if (contentType.contains("utf8") || contentType.contains("utf-8")) {
            return "utf-8";
        }

        return "iso-8859-1";
    }

    private String bodyToString(byte[] body, String charset) {
        try {
            return new String(body, charset);
        } catch (Exception e) {
            // An unsupported charset name falls back to the platform default.
            return new String(body);
        }
    }

    public void addHeader(String key, String value) {
        headers.put(key.toLowerCase(), value);
    }
    /**
     * addHeader lower-cases keys but this does not, so lookups need lower-case names.
     */
    public String getHeader(String key) {
        return headers.get(key);
    }
    public Map<String, String> getHeaders() {
        return headers;
    }
}
