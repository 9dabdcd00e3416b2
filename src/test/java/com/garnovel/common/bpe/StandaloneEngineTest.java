package com.garnovel.common.bpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.garnovel.common.bpe.mock.StandAloneBpeEngineEnv;
import com.garnovel.common.envconfig.EnvGlobal;

import java.io.File;
import java.util.Map;

import krpc.rpc.bootstrap.RpcApp;
import krpc.rpc.bootstrap.spring.SpringBootstrap;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * B9: the engine without a Spring Boot application, built by StandAloneBpeEngineEnv over the flows
 * of testapp.flow. A bare context only carries the settings: without one they come from an
 * application.properties on the classpath, which here would reach every Boot test.
 */
class StandaloneEngineTest {

    @Test
    void b9_standaloneEngineRunsAFlowCallingAnAsyncFlow() {
        // as in a deployed service, its retrier keeps data under /opt/data/<git name>
        File data = new File("/opt/data/" + EnvGlobal.globalGitName + "/retrier");
        assumeTrue(data.isDirectory() || data.mkdirs(), "the standalone retrier needs " + data);
        BpeEngine springEngine = BpeEngine.instance;
        RpcApp springApp = SpringBootstrap.instance.getRpcApp();
        BpeEngine engine = new BpeEngine();
        try {
            GenericApplicationContext settings = new GenericApplicationContext();
            settings.getEnvironment().getPropertySources().addFirst(
                    new MapPropertySource("test", Map.of("junit.packageName", "com.garnovel.common.bpe.testapp")));
            settings.refresh();
            StandAloneBpeEngineEnv.init(engine, settings);
            assertEquals("hello sam", engine.receiveMessage("bpetestservice.echo", new FlowReq("cmd", "sam")).s("result"));
        } finally {
            engine.close();
            BpeEngine.instance = springEngine;
            SpringBootstrap.instance.setRpcApp(springApp);
        }
    }
}
