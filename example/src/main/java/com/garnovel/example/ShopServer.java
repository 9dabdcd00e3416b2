package com.garnovel.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import krpc.common.Json;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * A local stand-in for the remote shop service that rest.ShopRest calls, on
 * 127.0.0.1:${example.shop.port}: GET /greeting?name=ann answers {"retCode":0,"greeting":"hello
 * ann"}, POST /orders answers the JSON order back with an orderNo. (The self-check server cannot
 * be the target: it answers one request at a time, so the flow's call would wait behind the curl
 * that started it.)
 */
@Component
public class ShopServer implements InitializingBean, DisposableBean {
    @Value("${example.shop.port}")
    int port;

    HttpServer server;
    final AtomicInteger orders = new AtomicInteger();

    @Override
    public void afterPropertiesSet() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/greeting", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            String name = query == null || !query.startsWith("name=") ? "" : query.substring(5).split("&")[0];
            reply(ex, Map.of("retCode", 0, "greeting", "hello " + URLDecoder.decode(name, StandardCharsets.UTF_8)));
        });
        server.createContext("/orders", ex -> {
            Map<String, Object> order = new LinkedHashMap<>(Json.toMap(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            order.put("retCode", 0);
            order.put("orderNo", "O" + orders.incrementAndGet());
            reply(ex, order);
        });
        server.start();
    }

    static void reply(HttpExchange ex, Map<String, Object> res) throws IOException {
        byte[] body = Json.toJson(res).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void destroy() {
        server.stop(0);
    }
}
