/*
 * Turns an outgoing UrlRequest into a mock-plugin lookup and, when mock data matches, into a
 * UrlResponse built from that data. mock calls mockInternal, which needs a running RpcApp, its
 * MockPlugin and a current trace context. It derives candidate message names from the URL path
 * with genMsgNames and passes a lazily built map of headers, method, host, query and JSON body
 * parameters. A match either raises an exception when it carries "throw" or is converted by
 * convertUrlClientMockDataToRes, whose body comes from hex bytes, xml, plain text or JSON. The
 * static name cache is shared by all callers.
 */
package com.garnovel.common.http;

import com.garnovel.common.envconfig.Mocked;

import io.netty.util.CharsetUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import krpc.common.Json;
import krpc.rpc.bootstrap.RpcApp;
import krpc.rpc.bootstrap.spring.SpringBootstrap;
import krpc.rpc.core.MockPlugin;
import krpc.rpc.util.TypeSafe;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlClientMockUtils {

    private static final Logger log = LoggerFactory.getLogger(UrlClientMockUtils.class);

    // 缓存从url得到的消息名称列表, 减少计算
    static ConcurrentHashMap<String, List<String>> cache = new ConcurrentHashMap<>();

    // 从URL中提取出msgName的规则:
    // 1. 以/为分割符, 层层提取
    // 2. 去掉?后面的参数
    // 3. 转成小写
    // 例如 http://xxx.xxx.rest/account/list/{userId}?id={memberId}&xx=yy 会提取出:
    //   /account/list/{userId};
    //   /account/list;
    //   /account;
    static List<String> genMsgNames(String url) {
        if (url == null || url.isEmpty()) {
            return new ArrayList<>();
        }
        // Keys are the full original URL with its query, so the same path with different query
        // strings takes separate entries; a hit returns the same list instance stored earlier.
        List<String> cached = cache.get(url);
        if (cached != null) {
            return cached;
        }
        String originalUrl = url;

        // 去掉host等内容
        int pos = url.indexOf("//");
        if (pos > 0) {
            url = url.substring(pos + 2);
        }
        pos = url.indexOf("/");
        if (pos > 0) {
            url = url.substring(pos);
        }
        // 去掉?参数
        pos = url.indexOf("?");
        if (pos > 0) {
            url = url.substring(0, pos);
        }

        // 逐级搜索
        List<String> list = new ArrayList<>();
        list.add(url.toLowerCase());
        pos = url.lastIndexOf("/");
        while (pos > 1) {
            url = url.substring(0, pos);
            list.add(url.toLowerCase());

            pos = url.lastIndexOf("/");
        }
        // 避免内存泄露
        if (cache.size() >= 100) {
            // The whole cache is dropped at 100 entries rather than evicting one, so the following
            // lookups recompute their lists.
            cache.clear();
        }
        cache.put(originalUrl, list);
        return list;
    }

    // 从url中得到host, 例如http://xxx.xxx.rest/account/list/{userId}?id={memberId}&xx=yy
    // 会得到 xxx.xxx.rest
    static String parseHost(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }

        // 去掉host等内容
        int pos = url.indexOf("//");
        if (pos < 0) {
            return "";
        }
        pos = url.indexOf("/", pos + 2);
        if (pos < 0) {
            return "";
        }
        String host = url.substring(url.indexOf("//") + 2, pos);
        pos = host.indexOf(":");
        if (pos < 0) {
            return host;
        } else {
            return host.substring(0, pos);
        }
    }

    // 从URL得到参数
    // 例如:
    // https://rest.example/test/bindCardByAuthInfo?authorization=authorization&aaa=bbb
    // 会得到参数authorization = "authorization", aaa = "bbb";
    static Map<String, String> parseQueryString(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        int pos = url.indexOf("?");
        // Null means there is no "?" at all; a "?" with no usable pairs gives an empty map.
        if (pos < 0) {
            return null;
        }

        String queryStr = url.substring(pos + 1);
        String[] arr = queryStr.split("&");
        Map<String, String> params = new HashMap<>();
        for (String str : arr) {
            if (str.isEmpty()) {
                continue;
            }
            // Only the first two parts are used, so "a=b=c" maps a to "b", and a pair with no "="
            // or an empty value such as "a=" is skipped. Keys are trimmed but not decoded, and a
            // repeated key keeps its last value.
            String[] a = str.split("=");
            if (a.length >= 2) {
                String k = a[0].trim();
                String v = decode(a[1].trim());
                params.put(k, v);
            }
        }
        return params;
    }

    static String decode(String v) {
        try {
            return URLDecoder.decode(v, "utf-8"); //使用默认的utf-8编码吧
        } catch (Exception e) {
            // A malformed escape such as a lone "%" makes the decoder throw, in which case the raw
            // text is kept.
            return v;
        }
    }

    // 得到body部分参数, 按json解析
    static Map<String, Object> parseContent(String content) {
        if (content == null || content.isEmpty()) {
            return null;
        }

        return Json.toMap(content);
    }

    /* mockPlugin 输入Map */
    static class UrlClientDelayedMapImpl implements MockPlugin.DelayedMap {
        // 客户端请求req
        UrlRequest req;
        Map<String, Object> params; // 缓存参数

        UrlClientDelayedMapImpl(UrlRequest req) {
            this.req = req;
        }

        @Override
        public Map<String, Object> getMap() {
            // Built on the first call and reused afterwards, so later changes to req are not
            // reflected in the map.
            if (this.params != null) {
                return this.params;
            }
            this.params = new HashMap<>();

            // headers参数
            if (req.headers != null) {
                params.put("headers", req.headers);
            }
            // method
            params.put("method", req.method.toUpperCase()); // 转成大写
            // host参数
            params.put("host", parseHost(req.url));
            // url中的参数
            Map<String, String> queryParam = parseQueryString(req.url);
            // Query and body parameters are merged after the fixed keys, so a field named
            // "method", "host" or "headers" replaces the value set above; body fields also
            // override query fields of the same name.
            if (queryParam != null) {
                params.putAll(queryParam);
            }
            // body中的参数
            Map<String, Object> bodyParam = parseContent(req.bodyStr);
            if (bodyParam != null) {
                params.putAll(bodyParam);
            }

            return this.params;
        }
    }

    // 转换模拟数据为UrlResponse类型
    static UrlResponse convertUrlClientMockDataToRes(Map<String, Object>  res) {
        UrlResponse urlRes = new UrlResponse();

        // 解析httpCode, httpMsg, headers等, 相当于直接构造一个UrlResponse
        urlRes.httpCode = TypeSafe.anyToInt(res.get("httpCode"), 200);
        urlRes.httpMsg = TypeSafe.anyToString(res.get("httpMsg"));
        // headers, 放到小写的map中. 默认为json格式返回
        urlRes.headers = new HashMap<>();
        Map<String, Object> headers = TypeSafe.anyToMap(res.get("headers"));
        if (headers != null) {
            headers.forEach((k, v) -> {
                // Only header names are lower-cased and values are kept as given, which matters
                // because parseResBody matches the content-type value case-sensitively.
                urlRes.headers.put(k.toLowerCase(), TypeSafe.anyToString(v));
            });
        }
        // The JSON content type is added only when the mock data sets no content-type header in
        // any letter case.
        if (!urlRes.headers.containsKey("content-type")) {
            urlRes.headers.put("content-type", UrlClientMockUtils.MIMETYPE_JSON);
        }

        // body中去掉上述的key即可, 只剩下实际内容
        Map<String, Object> body = new LinkedHashMap<>();
        // The remaining keys form the body: mock data {httpCode:404, name:"x"} gives status 404
        // and the JSON body {"name":"x"}.
        body.putAll(res);
        body.remove("httpCode");
        body.remove("httpMsg");
        body.remove("headers");
        // 处理字节流
        if (body.containsKey("bytes")) {
            // A byte body leaves bodyString null, so UrlResponse.getBodyAsString later decodes it
            // by the content-type charset. The "bytes" key takes precedence over xml, plainText
            // and JSON keys.
            urlRes.body = parseBytesResBody(body);
            return urlRes;
        }

        String contentType = TypeSafe.anyToString(urlRes.headers.get("content-type"), "");
        // 转成实际返回结果
        urlRes.bodyString = parseResBody(contentType, body);
        // bodyString and body are set together here, so getBodyAsString returns the mock text
        // directly.
        urlRes.body = urlRes.bodyString.getBytes(CharsetUtil.UTF_8);

        return urlRes;
    }

    // 解析数据模拟中的字节流, hex编码
    static byte[] parseBytesResBody(Map<String, Object> body) {
        String hex = TypeSafe.anyToString(body.get("bytes"));
        if (hex == null || hex.isEmpty()) {
            return new byte[0];
        }
        try {
            return toBytes(hex);
        } catch (Exception e) {
            // Invalid hex is logged and yields an empty body instead of failing the mocked call.
            log.error("invalid mock bytes: body=" + body);
            return new byte[0];
        }
    }
    public static byte[] toBytes(String string) {
        // Two hex digits make one byte, high nibble first: "0aff" gives {0x0A, (byte) 0xFF}, and a
        // trailing odd character is ignored.
        byte[] byteArray = new byte[string.length() / 2];
        for (int i = 0, j = 0; i < byteArray.length; i++) {
            int hi = Character.digit(string.charAt(j++), 16);
            int lo = Character.digit(string.charAt(j++), 16);
            // Character.digit returns -1 for a non-hex character, which is turned into an
            // exception that parseBytesResBody catches.
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("invalid hex string");
            }
            byteArray[i] = (byte) (hi << 4 | lo);
        }
        return byteArray;
    }

    //解析请求返回结果，处理bodyStr的content
    static String parseResBody(String contentType, Map<String, Object> body) {
        //返回的字符串
        String bodyStr = "";

        // XML is checked first, then plain text; anything else, including an empty content type,
        // is treated as JSON. These checks match only lower-case media types as written.
        if (contentType.contains("application/xml") || contentType.contains("text/xml")) {
            //返回类型为xml
            bodyStr = TypeSafe.anyToString(body.get("xml"), "");
        } else if (contentType.contains("text/plain")) {
            //返回类型为text
            bodyStr = TypeSafe.anyToString(body.get("plainText"), "");
        } else {
            // 默认为json格式返回
            if (body.get("jsonArray") != null) {
                // A non-null "jsonArray" is serialized alone to give a top-level array, and the
                // other body keys are then dropped.
                Object jsonArray = body.get("jsonArray");
                bodyStr = Json.toJson(jsonArray);
            } else {
                bodyStr = Json.toJson(body);
            }
        }

        return bodyStr;
    }

    // 默认MIMETYPE为json
    public final static String MIMETYPE_JSON = "application/json; charset=utf-8";

    private static UrlResponse mockInternal(UrlRequest req) {
        RpcApp app = SpringBootstrap.instance.getRpcApp();
        // A null from any of these guards means no mocking: no app, no mock plugin or no current
        // trace context.
        if (app == null) {
            return null;
        }
        MockPlugin mockPlugin = app.getMockPlugin();
        if (mockPlugin == null) {
            return null;
        }
        TraceContext ctx = Trace.currentContext();
        if (ctx == null) {
            return null;
        }

        UrlClientDelayedMapImpl delayedMap = new UrlClientDelayedMapImpl(req);
        List<String> msgNames = genMsgNames(req.url);

        Map<String, Object> res = mockPlugin.mock(ctx.getTrace(), msgNames, delayedMap);
        // Set on every lookup that reaches the plugin, misses included, to record whether mock
        // data answered this call.
        Mocked.set(res != null);
        if (res != null) {
            String exception = TypeSafe.anyToString(res.get("throw"));
            // The message prefix must stay in step with the startsWith check in mock, which
            // rethrows only exceptions carrying it.
            if (exception != null) {
                throw new RuntimeException("mock exception: " + exception);
            }

            // mock数据res转换为UrlResponse
            return convertUrlClientMockDataToRes(res);
        }

        return null;
    }

    // 若返回null表示不需要模拟
    static UrlResponse mock(UrlRequest req) {

        try {
            UrlResponse mockRes = mockInternal(req);
            return mockRes;
        } catch (Exception e) {
            String msg = e.getMessage();
            // Exceptions requested by mock data reach the caller; any other failure while mocking
            // is logged and treated like a miss that returns null.
            if (msg != null && msg.startsWith("mock exception:")) {
                throw e;
            }
            // 模拟的过程发生异常? 打印日志
            log.error("mock exception", e);
        }
        // 空的结果, 不需要模拟
        return null;
    }
}
