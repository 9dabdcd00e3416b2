package com.garnovel.common.http;

import java.net.URI;
import java.util.Map;

/**
 * One outgoing HTTP call as the RestTemplate interceptor (HttpAuditLogInterceptor) and the
 * WebClient aspect (WebClientUtilsAspect) record it: what HttpMockUtils matches a mock on, what
 * VirtualServiceMapping maps to service and msg ids, and what the audit line shows.
 */
public class HttpCallInfo {
    /**
     * The call being started on this thread. The WebClient aspect sets it before proceeding and
     * reads it back on the same thread; callbacks that run later on other threads must keep their
     * own reference instead.
     */
    public static final ThreadLocal<HttpCallInfo> instance = new ThreadLocal<>();

    public URI uri;
    /**
     * The method name in upper case, e.g. "GET".
     */
    public String method;
    public Map<String, String> reqHeaders;
    public String reqBodyStr;

    /**
     * The HTTP status; 999 marks a call that got no reply because of an exception.
     */
    public int httpCode;
    public Map<String, String> resHeaders;
    public String resBodyStr;
    public byte[] resBody;
    /**
     * The error code read from a response header, for mappings whose parser type is 4.
     */
    public String headerErrorCode;
}
