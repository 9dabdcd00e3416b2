package com.garnovel.common.http;

import java.util.Map;

import krpc.common.Json;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Runs one HTTP call on a Spring WebClient. WebClientUtilsAspect advises invoke and
 * invokeByObject by name to time, report and audit each call, so both must stay public methods of
 * this class with these names and four arguments.
 */
public class WebClientWrapper {
    private final WebClient webClient;

    public WebClientWrapper() {
        this(WebClient.create());
    }

    public WebClientWrapper(WebClient webClient) {
        this.webClient = webClient;
    }

    /**
     * A mock from HttpMockUtils answers first; otherwise the request is sent when the Mono is
     * subscribed. A null or empty body sends no body, so a GET goes out without one. A reply of 4xx
     * or 5xx fails the Mono with a WebClientResponseException that carries status and body.
     */
    public Mono<ResponseEntity<String>> invoke(HttpMethod method, String uri, Map<String, String> headers, String bodyValue) {
        Mono<ResponseEntity<String>> mock = HttpMockUtils.mock(method, uri, headers, bodyValue);
        if (mock != null) {
            return mock;
        }
        return send(method, uri, headers, bodyValue == null || bodyValue.isEmpty() ? null : bodyValue);
    }

    /**
     * Same as invoke with a body object that the WebClient encodes by the content-type, json by
     * default; the mock sees the object as json.
     */
    public Mono<ResponseEntity<String>> invokeByObject(HttpMethod method, String uri, Map<String, String> headers, Object bodyValue) {
        String bodyStr = bodyValue == null || bodyValue instanceof String ? (String) bodyValue : Json.toJson(bodyValue);
        Mono<ResponseEntity<String>> mock = HttpMockUtils.mock(method, uri, headers, bodyStr);
        if (mock != null) {
            return mock;
        }
        return send(method, uri, headers, bodyValue);
    }

    Mono<ResponseEntity<String>> send(HttpMethod method, String uri, Map<String, String> headers, Object bodyValue) {
        WebClient.RequestBodySpec spec = webClient.method(method).uri(uri);
        if (headers != null) {
            spec.headers(h -> h.setAll(headers));
        }
        WebClient.RequestHeadersSpec<?> req = bodyValue == null ? spec : spec.bodyValue(bodyValue);
        return req.retrieve().toEntity(String.class);
    }
}
