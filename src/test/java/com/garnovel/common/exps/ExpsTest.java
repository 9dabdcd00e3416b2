/*
 * Checks that a krpc call served by a Spring app sees the experiments held in a config-service
 * stub. The test writes a YAML list of layers into a temporary folder and starts a CfgServiceStub
 * over it. It then boots App through CfgApps.start with ExpProbe exposed as the krpc service.
 * ExpCfg keeps the ExpConfigs handed to expsChanged, and Probe buckets each request through it.
 * Four parameter sets are sent through the default server, and each answer is compared with the
 * hits its conditions allow.
 */
package com.garnovel.common.exps;

import static com.garnovel.common.cfgservice.CfgApps.cleanDataDir;
import static com.garnovel.common.cfgservice.CfgApps.freePort;
import static org.assertj.core.api.Assertions.assertThat;

import cfgstub.CfgServiceStub;
import com.garnovel.common.cfgservice.CfgApps;
import com.garnovel.common.cfgservice.CfgListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import krpc.rpc.bootstrap.RpcApp;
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
 * Job C3: experiments come from the service's exps-*.yaml through expsChanged; a served krpc
 * call buckets its request with initExps and reads its hits through ExpHits.
 */
class ExpsTest {

    /**
     * The same salt is given to the stub and to CfgApps.start.
     */
    static final String SALT = "c3-salt-0123456789";
    /**
     * App name given to CfgApps.start; its data dir is cleaned before the test and after each one,
     * so no earlier run's config stays around.
     */
    static final String GIT = "exps-test";

    /** A served krpc service: params "k=v&k=v" in, the hits out. */
    public interface ExpProbe {
        /**
         * callAsync reaches probe through this service id and message id.
         */
        int serviceId = 953;
        int probeMsgId = 1;

        RunCmdRes probe(RunCmdReq req);
    }

    public static class ExpCfg implements CfgListener {
        /**
         * Written by expsChanged and read by probe, possibly on different threads; volatile makes
         * the latest set visible to the reader.
         */
        volatile ExpConfigs exps;

        public void expsChanged(ExpConfigs exps) {
            this.exps = exps;
        }
    }

    public static class Probe implements ExpProbe {
        final ExpCfg cfg;

        public Probe(ExpCfg cfg) {
            this.cfg = cfg;
        }

        public RunCmdRes probe(RunCmdReq req) {
            Map<String, String> params = new HashMap<>();
            // Each pair must contain '='; a pair without one throws
            // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
            for (String kv : req.getParams().split("&")) {
                params.put(kv.split("=")[0], kv.split("=")[1]);
            }
            // Relies on expsChanged having already run; until then cfg.exps is null.
            cfg.exps.initExps(params);
            // The result holds the hit div ids ("null" when none hit). retMsg packs three reads:
            // whether div 10001 hit, the string of experiment 100 (default "-") and the double of
            // experiment 200 (default 0).
            return RunCmdRes.newBuilder().setResult(String.valueOf(ExpHits.getExpDivIds()))
                    .setRetMsg(ExpHits.hit(10001) + " " + ExpHits.getStringValue(100, "-") + " "
                            + ExpHits.getDoubleValue(200, 0))
                    .build();
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({ExpCfg.class, Probe.class})
    static class App {
    }

    @TempDir
    Path folder;

    @AfterEach
    void clean() throws Exception {
        cleanDataDir(GIT);
    }

    @Test
    void servedCallsHitTheExperimentsWhoseConditionsMatch() throws Exception {
        cleanDataDir(GIT);
        // Layer 1 applies only to platform ios or android and holds random experiment 200 (div
        // 20001, value 0.3). Layer 0 holds uid experiment 100, which needs city sh (div 10001,
        // value blue), and experiment 101.
        Files.writeString(folder.resolve("exps.yaml"), String.join("\n",
                "- layerId: 1",
                "  condition: platform in (ios,android)",
                "  exps:",
                "  - {expId: 200, type: random, divs: [{divId: 20001, value: '0.3', min: 1, max: 1000}]}",
                "- layerId: 0",
                "  exps:",
                "  - expId: 100",
                "    type: uid",
                "    condition: city == sh",
                "    divs: [{divId: 10001, value: blue, min: 1, max: 1000}]",
                "  - {expId: 101, divs: [{divId: 10101, value: red, min: 1, max: 1000}]}", ""));
        // Port 0 lets the stub take a port, which is read back through stub.port().
        CfgServiceStub stub = new CfgServiceStub(0, folder, SALT).start();
        // The context closes at the end of the try block, before the finally block stops the stub
        // it reads from.
        try (ConfigurableApplicationContext ctx = CfgApps.start(App.class, GIT, SALT, stub.port(), freePort(),
                "krpc.service.interfaceName=" + ExpProbe.class.getName())) {
            RpcApp app = ctx.getBean(RpcApp.class);
            Map<String, String> hits = new HashMap<>();
            for (String params : new String[] {"uid=7&city=sh&platform=ios", "uid=7&city=bj&platform=ios",
                    "uid=7&city=bj&platform=web", "city=sh&platform=web"}) {
                // Each call waits at most 3 seconds for its answer.
                RunCmdRes res = (RunCmdRes) app.getServers().get("default")
                        .callAsync(ExpProbe.serviceId, ExpProbe.probeMsgId, RunCmdReq.newBuilder().setParams(params).build())
                        .get(3, TimeUnit.SECONDS);
                hits.put(params, res.getResult() + " " + res.getRetMsg());
            }
            // Example: city=sh and platform=ios match both conditions, giving "10001_20001 true
            // blue 0.3"; city=bj drops experiment 100, leaving 20001; platform=web drops layer 1
            // and ends with no hits.
            assertThat(hits).containsExactlyInAnyOrderEntriesOf(Map.of(
                    "uid=7&city=sh&platform=ios", "10001_20001 true blue 0.3",
                    "uid=7&city=bj&platform=ios", "20001 false - 0.3",
                    "uid=7&city=bj&platform=web", "null false - 0.0",
                    "city=sh&platform=web", "null false - 0.0")); // a uid experiment needs a uid
        } finally {
            stub.stop();
        }
    }
}
