/*
 * Exercises the export path. Features exposes rows through an xxxExport method, and FeatureAdmin
 * changes them under @NotifyExport. The test drives the exportcfg command on the self-check
 * server, while CfgServiceStub tracks pending exports and writes uploads into the temp folder. It
 * checks three things in order: the first upload of prod_feature, that a notify call marks
 * prod_feature pending on the stub and a second exportcfg uploads the new row, and that uploading
 * the prefix-named prod config keeps prod_feature's file in biz_conf_export.
 */
package com.garnovel.common.cfgservice;

import static com.garnovel.common.cfgservice.CfgApps.cleanDataDir;
import static com.garnovel.common.cfgservice.CfgApps.freePort;
import static com.garnovel.common.cfgservice.CfgApps.waitUntil;
import static org.assertj.core.api.Assertions.assertThat;

import cfgstub.CfgServiceStub;
import com.garnovel.common.cfgservice.export.CfgExportListener;
import com.garnovel.common.cfgservice.export.NotifyExport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import krpc.rpc.monitor.proto.RunCmdReq;
import krpc.rpc.monitor.proto.RunCmdRes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

/**
 * Job C2: a CfgExportListener's xxxExport rows reach the config service on the exportcfg command,
 * and a @NotifyExport call asks the service for a new export.
 */
class CfgExportTest {

    static final String SALT = "c2-salt-0123456789";
    static final String GIT = "cfgexport-test";

    /** The service's table, exported as prod_feature. */
    public static class Features implements CfgExportListener {
        /**
         * A CopyOnWriteArrayList, so rows added from the test thread and the copy taken at export
         * time don't interfere.
         */
        final List<Map<String, Object>> table = new CopyOnWriteArrayList<>();

        public List prodFeatureExport() {
            // Returns a copy, so rows added after the export starts don't alter the list being
            // uploaded.
            return new ArrayList<>(table);
        }

        /** A second config whose name is a prefix of the first's. */
        public List prodExport() {
            // Its one fixed row gives the stub something to upload when only prod is pending.
            return List.of(Map.of("name", "base"));
        }
    }

    /** The service method that changes the table. */
    public static class FeatureAdmin {
        final Features features;

        public FeatureAdmin(Features features) {
            this.features = features;
        }

        /**
         * The value is the camel-case form matching prodFeatureExport, while the stub lists the
         * same config as prod_feature.
         */
        @NotifyExport("prodFeature")
        public RunCmdRes addFeature(RunCmdReq req) {
            // The request's params become the feature name of an immutable row, which the copy in
            // prodFeatureExport carries as it is.
            features.table.add(Map.of("name", req.getParams(), "enabled", true));
            return RunCmdRes.ok();
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({Features.class, FeatureAdmin.class})
    static class App {
    }

    /**
     * The stub serves and stores its files in this per-test temporary folder, and exported reads
     * from it.
     */
    @TempDir
    Path folder;

    @AfterEach
    void clean() throws Exception {
        // Removes this service's folder under /opt/data so the next run doesn't see this run's
        // files.
        cleanDataDir(GIT);
    }

    /**
     * Reads the stub's stored prod_feature upload, or an empty string before any upload, so
     * contains checks fail rather than throw.
     */
    String exported() {
        try {
            Path f = folder.resolve("prod_feature.yaml");
            return Files.exists(f) ? Files.readString(f) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void exportcfgUploadsTheRowsAndNotifyExportAsksForTheNextExport() throws Exception {
        cleanDataDir(GIT);
        // Port 0 lets the stub take a free port, read back through stub.port().
        CfgServiceStub stub = new CfgServiceStub(0, folder, SALT).start();
        int cmdPort = freePort();
        String url = "http://127.0.0.1:" + stub.port();
        // The export URL points at the same stub, and export annotation handling is on only
        // because of envconfig.exportannotation.enabled.
        try (ConfigurableApplicationContext ctx = CfgApps.start(App.class, GIT, SALT, stub.port(), cmdPort,
                "envconfig.cfgservice.export.url=" + url + "/cfgexport", "envconfig.exportannotation.enabled=true")) {
            ctx.getBean(Features.class).table.add(Map.of("name", "night-fare", "enabled", true));

            // the service has no prod_feature yet, so it asks for one
            CfgApps.get(cmdPort, "/cmd?cmd=exportcfg");
            // Asserted right after the command with no wait, so the first upload must have
            // finished when get returns.
            assertThat(exported()).contains("night-fare").doesNotContain("airport-queue");

            ctx.getBean(FeatureAdmin.class).addFeature(RunCmdReq.newBuilder().setParams("airport-queue").build());
            // addFeature only marks prod_feature pending on the stub; waitUntil allows that mark
            // to arrive after the call returns.
            assertThat(waitUntil(() -> stub.pendingExports().contains("prod_feature"))).isTrue();
            CfgApps.get(cmdPort, "/cmd?cmd=exportcfg");
            // This second upload must carry both rows and, as the next checks show, clear
            // prod_feature from the pending list.
            assertThat(waitUntil(() -> exported().contains("airport-queue"))).isTrue();
            assertThat(exported()).contains("night-fare");
            assertThat(stub.pendingExports()).isEmpty();

            // uploading prod keeps prod_feature's exported file
            stub.pendingExports().add("prod");
            CfgApps.get(cmdPort, "/cmd?cmd=exportcfg");
            assertThat(waitUntil(() -> stub.pendingExports().isEmpty())).isTrue();
            // Earlier exports are kept in the data folder's biz_conf_export as
            // prod_feature-<suffix> files.
            try (Stream<Path> files = Files.list(Path.of("/opt/data", GIT, "biz_conf_export"))) {
                assertThat(files.map(f -> f.getFileName().toString())).anyMatch(n -> n.startsWith("prod_feature-"));
            }
        } finally {
            stub.stop();
        }
    }
}
