/*
 * Builds OssClient through OssAutoConfiguration in an ApplicationContextRunner. COS settings point
 * at a local object server, and a MockPlugin bean answers the oss.uploadfile message. The test
 * uploads twice, then checks the keys the client returns and the parameters the mock recorded. It
 * then asks the server whether those keys exist, which shows no bytes were stored. In finally, the
 * bootstrap's RpcApp is restored and Mocked is cleared, since the context run can change both.
 */
package com.garnovel.common.oss;

import static org.assertj.core.api.Assertions.assertThat;

import com.garnovel.common.autoconfig.OssAutoConfiguration;
import com.garnovel.common.envconfig.Mocked;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import krpc.rpc.bootstrap.RpcApp;
import krpc.rpc.bootstrap.spring.SpringBootstrap;
import krpc.rpc.core.MockPlugin;
import krpc.rpc.core.proto.RpcMeta;
import ossstub.OssStubServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * OssClient as OssAutoConfiguration builds it from ossconfig.cos.*, in an app whose MockPlugin
 * answers oss.uploadfile.
 */
class OssMockTest {

    static final String COS_BUCKET = "cos-bucket-1250000000";

    @TempDir
    static Path tmp;

    /** Mocks every upload and keeps the parameters the mock rule is given. */
    static class UploadMockPlugin implements MockPlugin {
        /**
         * Each map is what the client handed the mock for one upload, in call order.
         */
        final List<Map<String, Object>> uploads = new CopyOnWriteArrayList<>();

        @Override
        public Map<String, Object> mock(RpcMeta.Trace trace, String msgName, DelayedMap params) {
            // Returning null for any other message leaves it unmocked, so isObjectExist below
            // still reaches the server.
            if (!msgName.equals("oss.uploadfile")) {
                return null;
            }
            uploads.add(params.getMap());
            // The client does not return this "mocked" value: the keys checked below follow the
            // client's own naming.
            return Map.of("value", "mocked");
        }

        @Override
        public Map<String, Object> mock(RpcMeta.Trace trace, List<String> msgNames, DelayedMap params) {
            // Lookups by a list of message names are never mocked here.
            return null;
        }
    }

    @Configuration
    static class MockConfig {
        @Bean
        UploadMockPlugin uploadMockPlugin() {
            return new UploadMockPlugin();
        }

        /** Keeps the client's temp dir (/opt/data/${git.name}/oss/) inside the test's folder. */
        @Bean
        static BeanPostProcessor ossTempDirInTestFolder() {
            // Declaring the post-processor through a static bean method lets Spring create it
            // without first building MockConfig.
            return new BeanPostProcessor() {
                @Override
                public Object postProcessBeforeInitialization(Object bean, String beanName) {
                    // This hook runs before the bean's initialization callbacks, so the temp dir
                    // is changed before the client can use its default path.
                    if (bean instanceof OssClient) {
                        ((OssClient) bean).setTempDir(tmp.resolve("work") + "/");
                    }
                    return bean;
                }
            };
        }
    }

    @Test
    void aMockedUploadGetsItsParametersAndStoresNothing() throws Exception {
        File local = tmp.resolve("a.txt").toFile();
        Files.writeString(local.toPath(), "not uploaded");
        // The context's bootstrap can replace the global RpcApp, so the one in place before the
        // run is saved here and put back in finally.
        RpcApp before = SpringBootstrap.instance.getRpcApp();
        try (OssStubServer server = new OssStubServer(tmp.resolve("store"))) {
            // The server is opened only as the COS bucket's endpoint; with uploads mocked, no
            // object should arrive.
            int port = server.listen(0, COS_BUCKET);
            new ApplicationContextRunner()
                    .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class,
                            SpringBootstrap.class, OssAutoConfiguration.class))
                    .withUserConfiguration(MockConfig.class)
                    .withPropertyValues("envconfig.oss.enabled=true", "git.name=oss-mock-test",
                            "ossconfig.cos.endpoint=http://127.0.0.1:" + port, "ossconfig.cos.region=ap-guangzhou",
                            "ossconfig.cos.bucketName=" + COS_BUCKET, "ossconfig.cos.accessKey=test-ak",
                            "ossconfig.cos.secretKey=test-sk")
                    .run(ctx -> {
                        OssClient client = ctx.getBean(OssClient.class);
                        UploadMockPlugin mock = ctx.getBean(UploadMockPlugin.class);

                        String key = client.uploadFile(local, OssTypeEnum.IMG, "jpg");
                        // A custom path and file name produce the key docs/report.pdf and are
                        // recorded with typeEnum CUSTOM.
                        String customKey = client.uploadFile(local, "docs", "report", "pdf");

                        assertThat(key).matches("img/[0-9a-f]{32}\\.jpg");
                        assertThat(customKey).isEqualTo("docs/report.pdf");
                        // Two entries show that both uploads, the generated one and the
                        // custom-named one, went to the mock.
                        assertThat(mock.uploads).hasSize(2);
                        assertThat(mock.uploads.get(0)).containsEntry("file", local)
                                .containsEntry("typeEnum", "IMG").containsEntry("type", "jpg");
                        assertThat(mock.uploads.get(1)).containsEntry("file", local)
                                .containsEntry("typeEnum", "CUSTOM").containsEntry("type", "pdf")
                                .containsEntry("customPath", "docs").containsEntry("customFileName", "report");
                        // Not mocked: asked of the replacement server at ossconfig.cos.endpoint.
                        assertThat(client.isObjectExist(key)).isFalse();
                        assertThat(client.isObjectExist(customKey)).isFalse();
                    });
        } finally {
            SpringBootstrap.instance.setRpcApp(before);
            // Clears whatever mock registration the run left behind, so later tests in the same
            // JVM do not inherit it.
            Mocked.clear();
        }
    }
}
