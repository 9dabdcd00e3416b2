/*
 * Covers the config life cycle against CfgServiceStub. Six YAML files in the temp folder are
 * served at start and reach Cfg's callbacks, and a changed greeting.yaml is picked up by the
 * loadcfg command on the self-check server. After the stub stops, a second context start can only
 * be fed by the cache the first one wrote under /opt/data, which is why that folder is cleaned
 * before the test and after it.
 */
package com.garnovel.common.cfgservice;

import static com.garnovel.common.cfgservice.CfgApps.cleanDataDir;
import static com.garnovel.common.cfgservice.CfgApps.freePort;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import cfgstub.CfgServiceStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

/**
 * Job C1: a service with a CfgListener bean gets CfgService from the auto-configuration, which
 * loads its YAML files from the config service at start, reloads them on the loadcfg command, and
 * starts from its local cache when the service is down.
 */
class CfgServiceTest {

    static final String SALT = "c1salt"; // shorter than an AES key: padded
    static final String GIT = "cfgservice-test";

    public static class Greeting {
        public String lang;
        public String text;
    }

    /**
     * Row type for price.yaml; beginTime and endTime stay plain strings in the format the YAML
     * uses.
     */
    public static class Price {
        public String code;
        public int amount;
        public String beginTime;
        public String endTime;
    }

    public static class TripApp {
        public String appId;
        public String parentAppId;
    }

    /**
     * copyFlag is absent from fee.yaml, so only the library can set it: the test expects "1" on
     * rows that a2 inherits and null on a2's own row.
     */
    public static class Fee {
        public String appId;
        public String code;
        public int amount;
        public String copyFlag;
    }

    /**
     * greetingCalls counts callback runs so the test can check that loadcfg calls greetingChanged
     * exactly once more.
     */
    public static class Cfg implements CfgListener {
        final AtomicInteger greetingCalls = new AtomicInteger();
        volatile List<Greeting> greetings;
        volatile ErrorMsgs errorMsgs;
        volatile Dicts dicts;
        volatile List<Price> prices;
        volatile List<Fee> fees;

        public void greetingChanged(List<Greeting> rows) {
            greetings = rows;
            greetingCalls.incrementAndGet();
        }

        public void errorMsgChanged(ErrorMsgs errorMsgs) {
            this.errorMsgs = errorMsgs;
        }

        public void dictChanged(Dicts dicts) {
            this.dicts = dicts;
        }

        /**
         * uniqueFields groups rows by code; all three price rows share code a, and the test
         * expects a single row to survive.
         */
        @TimeBased(uniqueFields = "code")
        public void priceChanged(List<Price> rows) {
            prices = rows;
        }

        /**
         * Takes new_trip_app.yaml's rows, which pair a2 with parent a1, and keeps nothing from
         * them.
         */
        public void newTripAppChanged(List<TripApp> rows) {
        }

        /**
         * appId,code is the key: a2's own (a2, y) row stays as it is, and a1's x row, which a2
         * lacks, is copied with copyFlag "1".
         */
        @AppIdMapping(appIdField = "appId", uniqueFields = "appId,code")
        public void feeChanged(List<Fee> rows) {
            fees = rows;
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(Cfg.class)
    static class App {
    }

    @TempDir
    Path folder;

    @AfterEach
    void clean() throws Exception {
        cleanDataDir(GIT);
    }

    @Test
    void loadsAtStartReloadsOnLoadcfgAndStartsFromTheLocalCacheWhenTheServiceIsDown() throws Exception {
        // Cleaned first so the final start can only read a cache that this run wrote.
        cleanDataDir(GIT);
        Files.writeString(folder.resolve("greeting.yaml"), "- {lang: en, text: hello}\n- {lang: zh, text: 你好}\n");
        Files.writeString(folder.resolve("error_msg.yaml"), "- {retCode: -100, retMsg: no such order}\n");
        Files.writeString(folder.resolve("dict.yaml"),
                "- {type: city, name: Shanghai, value: sh}\n- {type: city, name: Beijing, value: bj}\n");
        // Row 1 ended in 2011, row 3 starts in 2048, and row 2 runs from 2011 to 2049, so for a
        // run date between 2011 and 2048 only amount 2 is in force.
        Files.writeString(folder.resolve("price.yaml"), String.join("\n",
                "- {code: a, amount: 1, beginTime: '2010-01-01 00:00:00', endTime: '2011-01-01 00:00:00'}",
                "- {code: a, amount: 2, beginTime: '2011-01-01 00:00:00', endTime: '2049-01-01 00:00:00'}",
                "- {code: a, amount: 3, beginTime: '2048-01-01 00:00:00', endTime: '2049-01-01 00:00:00'}", ""));
        Files.writeString(folder.resolve("new_trip_app.yaml"), "- {appId: a2, parentAppId: a1}\n");
        // a1 has codes x and y; a2 has only y.
        Files.writeString(folder.resolve("fee.yaml"), String.join("\n", "- {appId: a1, code: x, amount: 1}",
                "- {appId: a1, code: y, amount: 2}", "- {appId: a2, code: y, amount: 5}", ""));
        CfgServiceStub stub = new CfgServiceStub(0, folder, SALT).start();
        int cmdPort = freePort();
        try (ConfigurableApplicationContext ctx = CfgApps.start(App.class, GIT, SALT, stub.port(), cmdPort)) {
            Cfg cfg = ctx.getBean(Cfg.class);
            assertThat(cfg.greetings).extracting(g -> g.text).containsExactly("hello", "你好");
            assertThat(cfg.errorMsgs.getErrorMsg(-100, "")).isEqualTo("no such order");
            // -1 has no entry, so the supplied default comes back.
            assertThat(cfg.errorMsgs.getErrorMsg(-1, "unknown")).isEqualTo("unknown");
            assertThat(cfg.dicts.valueToName("city", "sh")).isEqualTo("Shanghai");
            assertThat(cfg.dicts.nameToValue("city", "Beijing")).isEqualTo("bj");
            // The map is keyed by value, so sh and bj are the keys.
            assertThat(cfg.dicts.list("city")).containsKeys("sh", "bj");
            // @TimeBased: only the row in force now; @AppIdMapping: a2 inherits a1's rows it lacks
            assertThat(cfg.prices).extracting(p -> p.amount).containsExactly(2);
            assertThat(cfg.fees).filteredOn(f -> f.appId.equals("a2"))
                    .extracting(f -> f.code, f -> f.amount, f -> f.copyFlag)
                    .containsExactlyInAnyOrder(tuple("y", 5, null), tuple("x", 1, "1"));

            Files.writeString(folder.resolve("greeting.yaml"), "- {lang: en, text: hi}\n");
            // Snapshot taken before the command, so the check below counts only the reload's call.
            int calls = cfg.greetingCalls.get();
            // The count is checked with no wait, so the reload must be done when get returns.
            CfgApps.get(cmdPort, "/cmd?cmd=loadcfg");
            assertThat(cfg.greetingCalls.get()).isEqualTo(calls + 1);
            assertThat(cfg.greetings).extracting(g -> g.text).containsExactly("hi");
        } finally {
            // Stopping the stub before the second start leaves it unable to answer.
            stub.stop();
        }

        // stub.port() is the stopped stub's port, so the download can't succeed and the service
        // has to start from its cache.
        try (ConfigurableApplicationContext ctx = CfgApps.start(App.class, GIT, SALT, stub.port(), freePort())) {
            Cfg cfg = ctx.getBean(Cfg.class);
            // "hi" shows the cache holds the version loaded by loadcfg, not the one from the first
            // start.
            assertThat(cfg.greetings).extracting(g -> g.text).containsExactly("hi");
            assertThat(cfg.dicts.valueToName("city", "bj")).isEqualTo("Beijing");
        }
    }
}
