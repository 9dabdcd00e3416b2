// Stand-in for krpc, written from the project's callers: a small HTTP server on 127.0.0.1 with
//   GET /health                 every HealthPlugin's problems
//   GET /dump                   every DumpPlugin's figures and the retriers' waiting sizes
//   GET /cmd?cmd=..&params=..   the RunCmdPlugin that supports cmd
//   POST /<service>/<msg>       calls a served method: JSON body to request, reply as JSON
package krpc.rpc.monitor;

import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import krpc.common.Json;
import krpc.rpc.bootstrap.RpcApp;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HasRetryData;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;
import krpc.rpc.core.ReflectionUtils;
import krpc.rpc.core.RunCmdPlugin;
import krpc.rpc.core.ServiceMetas;
import krpc.rpc.impl.RpcServer;
import krpc.rpc.monitor.proto.RunCmdReq;
import krpc.rpc.util.MapToMessage;
import krpc.rpc.util.MessageToMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelfCheckHttpServer {

    static final Logger log = LoggerFactory.getLogger(SelfCheckHttpServer.class);

    final int port;
    final RpcApp app;
    final List<HasRetryData> retriers = new ArrayList<>();
    Collection<HealthPlugin> healthPlugins = List.of();
    Collection<DumpPlugin> dumpPlugins = List.of();
    Collection<RunCmdPlugin> cmdPlugins = List.of();
    HttpServer server;

    public SelfCheckHttpServer(int port, RpcApp app) {
        this.port = port;
        this.app = app;
    }

    public synchronized void addRetrier(HasRetryData retrier) {
        retriers.add(retrier);
    }

    public synchronized void start(Collection<HealthPlugin> health, Collection<DumpPlugin> dump, Collection<RunCmdPlugin> cmd) {
        healthPlugins = health;
        dumpPlugins = dump;
        cmdPlugins = cmd;
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        } catch (IOException e) {
            throw new IllegalStateException("self check server cannot listen on 127.0.0.1:" + port, e);
        }
        server.createContext("/", this::handle);
        server.start();
        log.info("self check server started on 127.0.0.1:{}", port);
    }

    public synchronized void close() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    void handle(HttpExchange ex) throws IOException {
        Object res;
        int code = 200;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/health")) {
                res = health();
            } else if (path.equals("/dump")) {
                res = dump();
            } else if (path.equals("/cmd")) {
                res = cmd(query(ex.getRequestURI().getRawQuery()));
            } else if ("POST".equals(ex.getRequestMethod())) {
                res = call(path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else {
                code = 404;
                res = Map.of("retCode", -1, "retMsg", "not found");
            }
        } catch (Exception e) {
            log.error("self check request exception", e);
            code = 500;
            res = Map.of("retCode", -1, "retMsg", String.valueOf(e.getMessage()));
        }
        byte[] body = Json.toJson(res).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    Map<String, Object> health() {
        List<HealthStatus> list = new ArrayList<>();
        for (HealthPlugin p : healthPlugins) {
            p.healthCheck(list);
        }
        List<Map<String, Object>> items = new ArrayList<>();
        boolean ok = true;
        for (HealthStatus s : list) {
            ok &= s.ok;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("alarmId", s.alarmId);
            m.put("ok", s.ok);
            m.put("msg", s.msg);
            m.put("type", s.type);
            m.put("addrs", s.addrs);
            items.add(m);
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("status", ok ? "healthy" : "unhealthy");
        res.put("items", items);
        return res;
    }

    synchronized Map<String, Object> dump() {
        Map<String, Object> metrics = new LinkedHashMap<>();
        for (DumpPlugin p : dumpPlugins) {
            p.dump(metrics);
        }
        for (HasRetryData r : retriers) {
            r.dumpSize(metrics);
        }
        return metrics;
    }

    Map<String, Object> cmd(Map<String, String> q) {
        String cmd = q.get("cmd");
        for (RunCmdPlugin p : cmdPlugins) {
            if (p.supports(cmd)) {
                RunCmdReq req = RunCmdReq.newBuilder().setCmd(cmd).setParams(q.getOrDefault("params", "")).build();
                return MessageToMap.toMap(p.runCmd(req));
            }
        }
        return Map.of("retCode", -1, "retMsg", "cmd not supported: " + cmd);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int p = kv.indexOf('=');
                String k = p < 0 ? kv : kv.substring(0, p);
                String v = p < 0 ? "" : kv.substring(p + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** path is /<service>/<msg>, both matched without case. */
    Map<String, Object> call(String path, String body) throws Exception {
        String[] parts = path.split("/");
        ServiceMetas metas = app.getServiceMetas();
        if (parts.length == 3) {
            for (int serviceId : metas.getServiceIds()) {
                if (!metas.getServiceName(serviceId).equalsIgnoreCase(parts[1])) {
                    continue;
                }
                for (Map.Entry<Integer, String> e : metas.getMsgNames(serviceId).entrySet()) {
                    if (e.getValue().equalsIgnoreCase(parts[2])) {
                        int msgId = e.getKey();
                        Message.Builder b = ReflectionUtils.generateBuilder(metas.findReqClass(serviceId, msgId));
                        Message req = MapToMessage.toMessage(b, body.isBlank() ? Map.of() : Json.toMap(body));
                        RpcServer server = app.getServers().get("default");
                        Message res = server.callAsync(serviceId, msgId, req)
                                .get(server.getTimeout(serviceId, msgId), TimeUnit.MILLISECONDS);
                        return MessageToMap.toMap(res);
                    }
                }
            }
        }
        return Map.of("retCode", -1, "retMsg", "method not found: " + path);
    }
}
