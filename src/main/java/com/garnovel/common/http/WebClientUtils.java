/*
 * Sends HTTP calls through a WebClientWrapper and returns the reply as a Mono or, via toFuture, as
 * a CompletableFuture. When a WebDiscover is set, each call first asks it for a target address,
 * using the service id and msg id held for the current thread in WebDiscoverServiceIdHolder. That
 * address replaces the host part of the uri, and after the call the outcome is reported back so
 * the address can be suspended or kept. Without a WebDiscover, headers are created if null and
 * tagged by HttpDyeing before the call. The wrapper's invoke and invokeByObject are the methods
 * WebClientUtilsAspect intercepts for tracing and audit logging.
 */
package com.garnovel.common.http;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import krpc.rpc.core.ServerContext;
import krpc.rpc.core.ServerContextData;
import krpc.rpc.util.TypeSafe;
import krpc.rpc.webdiscover.WebDiscover;
import krpc.rpc.webdiscover.WebDiscoverServiceIdHolder;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

public class WebClientUtils {
    /**
     * Both fields are set through the setters; a null webDiscover selects the direct path in
     * invoke and invokeByObject.
     */
    WebClientWrapper webClientWrapper;
    WebDiscover webDiscover;

    public Mono<ResponseEntity<String>> invoke(HttpMethod method, String uri, Map<String, String> headers, String bodyValue) {
        //有服务发现模块,走服务发现模块逻辑
        if(webDiscover != null) {
            // The discovery path hands headers to the wrapper as given, without the null check or
            // the HttpDyeing tags below.
            return invokeWithDiscover(method, uri, headers, bodyValue);
        }
        if (null == headers) {//header is recommened to be passed in null
            headers = new LinkedHashMap<>();
        }
        HttpDyeing.addHeaders(headers);//add tag info to headers
        return webClientWrapper.invoke(method, uri, headers, bodyValue);
    }

    public Mono<ResponseEntity<String>> invokeByObject(HttpMethod method, String uri, Map<String, String> headers, Object bodyValue) {
        //有服务发现模块,走服务发现模块逻辑
        if(webDiscover != null) {
            return invokeByObjectWithDiscover(method, uri, headers, bodyValue);
        }
        if (null == headers) {//header is recommened to be passed in null
            headers = new LinkedHashMap<>();
        }
        HttpDyeing.addHeaders(headers);//add tag info to headers
        return webClientWrapper.invokeByObject(method, uri, headers, bodyValue);
    }

    /**
     * Result of one discovery: serviceId and addr are reported back through updateCallResult, and
     * newUri is the rewritten request uri.
     */
    static public class DiscoverResult {
        public int serviceId;
        public String addr;
        public String newUri;
    }

    DiscoverResult discoverInternal(String uri, String bodyStr) {
        Integer serviceId = WebDiscoverServiceIdHolder.remove();
        Integer msgId = WebDiscoverServiceIdHolder.removeMsgId();
        if (uri == null || uri.isEmpty()) return null;
        //uri格式为http(s)://www.aaa.com/xxxx
        int p1 = uri.indexOf("//");
        if (p1 < 0) {
            return null;
        }
        int p2 = uri.indexOf("/", p1 + 2);
        if (p2 < 0) {
            return null;
        }
        String prefix = uri.substring(0, p1 + 2);
        String suffix = uri.substring(p2);
        // Both held ids are taken before the uri is parsed, so a malformed uri leaves none in
        // place. The msg id defaults to 0.
        if (serviceId == null) {
            return null;
        }
        if(msgId == null) {
            msgId = 0;
        }
        WebDiscover.WebDiscoverInfo wdi = new WebDiscover.WebDiscoverInfo();
        // Biz and trace come from the server context; a current trace context then overrides the
        // trace and adds the rpc tags.
        ServerContextData ctx = ServerContext.get();
        if (ctx != null) {
            wdi.biz = ctx.getMeta().getBiz();
            wdi.trace = ctx.getMeta().getTrace();
        }
        TraceContext tctx = Trace.currentContext();
        if(tctx != null) {
            wdi.trace = tctx.getTrace();
            wdi.tagsForRpc = tctx.getTagsMapForRpc();
        }
        wdi.msgId = msgId;
        wdi.url = uri;
        wdi.body = bodyStr;
        String nextAddr = webDiscover.nextAddr(serviceId, wdi);
        if(nextAddr == null) {
            return null;
        }
        String newUri = prefix + nextAddr + suffix;
        DiscoverResult ci = new DiscoverResult();
        ci.serviceId = serviceId;
        ci.addr = nextAddr;
        ci.newUri = newUri;
        return ci;
    }

    @Deprecated
    public String getDiscoverUrl(String uri, String dyeing) {
        return discover(uri, "");
    }

    /**
     * Only rewrites the uri and sends nothing; returns null when there is no WebDiscover or
     * discovery yields no address.
     */
    public String discover(String uri, String bodyValue) {
        DiscoverResult discoverInfo = null;
        if(webDiscover != null) {
            discoverInfo = discoverInternal(uri, bodyValue);
        }
        if(discoverInfo != null) {
            return discoverInfo.newUri;
        }
        return null;
    }

    /**
     * When discovery gave no address, the call goes to the original uri and no result is reported.
     * Otherwise a reply suspends the address only if it carries x-shutdown-flag "1". An error
     * suspends it unless it is an HTTP 4xx or 5xx reply, since such a reply shows the server
     * answered.
     */
    public Mono<ResponseEntity<String>> invokeWithDiscover(HttpMethod method, String uri, Map<String, String> headers, String bodyValue) {
        DiscoverResult discoverInfo = discoverInternal(uri, bodyValue);
        if (discoverInfo != null) {
            uri = discoverInfo.newUri;
        }
        Mono<ResponseEntity<String>> mono = webClientWrapper.invoke(method, uri, headers, bodyValue);
        if (discoverInfo == null) {
            return mono;
        }
        return mono.doOnSuccess(resData->{
            boolean suspend = false;
            if (hasShutdownHeader(resData)) {//发现服务器已经在下线了(停机中)
                suspend = true;
            }
            webDiscover.updateCallResult(discoverInfo.serviceId, discoverInfo.addr, suspend);
        }).doOnError(throwable->{
            boolean suspend = true;//默认suspend, 因为throwable往往表示server不可用
            if(is4xx5xx(throwable)) {//对于http 4xx/5xx表示对面可用
                suspend = false;
            }
            webDiscover.updateCallResult(discoverInfo.serviceId, discoverInfo.addr, suspend);
        });
    }

    public Mono<ResponseEntity<String>> invokeByObjectWithDiscover(HttpMethod method, String uri, Map<String, String> headers, Object bodyValue) {
        // Discovery sees the literal body "{}" here, not the object being sent; the result
        // handling matches invokeWithDiscover.
        DiscoverResult discoverInfo = discoverInternal(uri, "{}");
        if (discoverInfo != null) {
            uri = discoverInfo.newUri;
        }
        Mono<ResponseEntity<String>> mono = webClientWrapper.invokeByObject(method, uri, headers, bodyValue);
        if (discoverInfo == null) {
            return mono;
        }
        return mono.doOnSuccess(resData->{
            boolean suspend = false;
            if (hasShutdownHeader(resData)) {//发现服务器已经在下线了(停机中)
                suspend = true;
            }
            webDiscover.updateCallResult(discoverInfo.serviceId, discoverInfo.addr, suspend);
        }).doOnError(throwable->{
            boolean suspend = true;//默认suspend, 因为throwable往往表示server不可用
            if(is4xx5xx(throwable)) {//对于http 4xx/5xx表示对面可用
                suspend = false;
            }
            webDiscover.updateCallResult(discoverInfo.serviceId, discoverInfo.addr, suspend);
        });
    }

    /**
     * True only for a WebClientResponseException with raw status 400 to 599; any other throwable
     * gives false.
     */
    private boolean is4xx5xx(Throwable e) {
        if(!(e instanceof WebClientResponseException)) {
            return false;
        }
        WebClientResponseException e2 = (WebClientResponseException)e;
        int code = e2.getRawStatusCode();
        return code >= 400 && code < 600;
    }

    /**
     * Reads the first x-shutdown-flag value; only the exact string "1" counts, and a missing
     * header or a null reply gives false.
     */
    private boolean hasShutdownHeader(ResponseEntity<String> resData) {
        if(resData != null && resData.getHeaders() != null) {
            String flag = TypeSafe.anyToString(resData.getHeaders().getFirst("x-shutdown-flag"));
            return "1".equals(flag);
        }
        return false;
    }

    public Mono<ResponseEntity<String>> get(String uri, Map<String, String> headers) {
        // A GET sends an empty string body.
        return invoke(HttpMethod.GET, uri, headers, "");
    }

    public Mono<ResponseEntity<String>> post(String uri, Map<String, String> headers, String bodyValue) {
        return invoke(HttpMethod.POST,  uri, headers, bodyValue);
    }

    public Mono<ResponseEntity<String>> postByObject(String uri, Map<String, String> headers, Object bodyValue) {
        return invokeByObject(HttpMethod.POST,  uri, headers, bodyValue);
    }

    public CompletableFuture<ResponseEntity<String>> invokeForFuture(HttpMethod method, String uri, Map<String, String> headers, String bodyValue) {
        // toFuture subscribes at once, so the request starts when this returns, not when the
        // future is awaited.
        return invoke(method, uri, headers, bodyValue).toFuture();
    }

    public CompletableFuture<ResponseEntity<String>> invokeForFutureByObject(HttpMethod method, String uri, Map<String, String> headers, Object bodyValue) {
        return invokeByObject(method, uri, headers, bodyValue).toFuture();
    }

    public CompletableFuture<ResponseEntity<String>> getForFuture(String uri, Map<String, String> headers) {
        return invokeForFuture(HttpMethod.GET, uri, headers, "");
    }

    public CompletableFuture<ResponseEntity<String>> postForFurure(String uri, Map<String, String> headers, String bodyValue) {
       return invokeForFuture(HttpMethod.POST,  uri, headers, bodyValue);
    }

    public CompletableFuture<ResponseEntity<String>> postForFurureByObject(String uri, Map<String, String> headers, Object bodyValue) {
        // Same as invokeForFutureByObject with method POST.
        return invokeByObject(HttpMethod.POST,  uri, headers, bodyValue).toFuture();
     }

    public WebDiscover getWebDiscover() {
        return webDiscover;
    }

    public void setWebDiscover(WebDiscover webDiscover) {
        this.webDiscover = webDiscover;
    }

    public WebClientWrapper getWebClientWrapper() {
        return webClientWrapper;
    }

    public void setWebClientWrapper(WebClientWrapper webClientWrapper) {
        this.webClientWrapper = webClientWrapper;
    }
}
