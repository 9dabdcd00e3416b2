/*
 * Helpers shared by the config-service tests. start boots a Spring Boot app with no web server,
 * points its config download at a local stub port and its self-check server at a chosen port. get
 * then sends commands to that self-check server over plain HTTP. cleanDataDir wipes the
 * per-service folder under /opt/data so a test starts without an earlier cache, and freePort and
 * waitUntil supply ports and bounded polling for effects that arrive later.
 */
package com.garnovel.common.cfgservice;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts a test service the way a user's service starts (Spring Boot with the library's
 * auto-configurations) against the config service stand-in, and talks to its self-check server.
 */
public final class CfgApps {

    /**
     * Turns off the two Mongo auto-configurations so the test apps start without a Mongo server.
     */
    public static final String EXCLUDE_MONGO = "spring.autoconfigure.exclude="
            + "org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration,"
            + "org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration";

    private CfgApps() {
    }

    /** A service named gitName whose config service is 127.0.0.1:stubPort, self-check on cmdPort. */
    public static ConfigurableApplicationContext start(Class<?> app, String gitName, String salt, int stubPort,
            int cmdPort, String... more) {
        List<String> props = new ArrayList<>(List.of("git.name=" + gitName, "spring.application.name=" + gitName,
                "envconfig.cfgservice.url=http://127.0.0.1:" + stubPort + "/cfgservice/download",
                "envconfig.cfgservice.salt=" + salt, "krpc.monitor.selfCheckPort=" + cmdPort, EXCLUDE_MONGO));
        // Callers' extra key=value strings, such as the export URL, go after these defaults.
        props.addAll(List.of(more));
        return new SpringApplicationBuilder(app).web(WebApplicationType.NONE)
                .properties(props.toArray(new String[0])).run();
    }

    /** The service's data folder, /opt/data/<git.name>, removed. */
    public static Path cleanDataDir(String gitName) throws IOException {
        // The folder is fixed under /opt/data, so tests that use the same gitName share one
        // folder.
        Path dir = Paths.get("/opt/data", gitName);
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                // Reverse order visits children before their parents, so each directory is already
                // empty when its delete runs; a failed delete is ignored.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        return dir;
    }

    /**
     * Port 0 lets the OS pick a free port, which is released again when the socket closes.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** GET on the self-check server, e.g. "/cmd?cmd=loadcfg". */
    public static String get(int port, String pathAndQuery) throws IOException {
        try (InputStream in = new URL("http://127.0.0.1:" + port + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), then returns the condition's final value
     * instead of throwing, so callers assert on the result.
     */
    public static boolean waitUntil(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return cond.getAsBoolean();
    }
}
