package com.garnovel.common.http;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import krpc.common.Json;

/**
 * The HTTP server the http tests call, a JDK HttpServer on a free port of 127.0.0.1. Every path
 * answers its request back as JSON (retCode 0, method, path, query, contentType, body) with the
 * header X-Peer: p1; paths under /missing answer 404 with {"retCode":-1,"retMsg":"not found"}.
 */
public final class PeerHttpServer {

  public static HttpServer start() {
    try {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", ex -> {
        Map<String, Object> res = new LinkedHashMap<>();
        int code = ex.getRequestURI().getPath().startsWith("/missing") ? 404 : 200;
        res.put("retCode", code == 200 ? 0 : -1);
        if (code == 200) {
          res.put("method", ex.getRequestMethod());
          res.put("path", ex.getRequestURI().getPath());
          res.put("query", ex.getRequestURI().getRawQuery());
          res.put("contentType", ex.getRequestHeaders().getFirst("Content-Type"));
          res.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } else {
          res.put("retMsg", "not found");
        }
        byte[] body = Json.toJson(res).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("X-Peer", "p1");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
          out.write(body);
        }
      });
      server.start();
      return server;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static String url(HttpServer server, String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }
}
