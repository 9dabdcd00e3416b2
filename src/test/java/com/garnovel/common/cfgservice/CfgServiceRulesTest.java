/*
 * Checks the cache fallback and the record format against CfgServiceStub. Before each test a
 * cached version of greeting and error_msg is written under biz_conf in the data folder, and fresh
 * copies are written to the stub's folder, so the row text shows which source was loaded. The
 * parameterized test breaks the answer in two ways and expects the cached text: a stub with a
 * different salt, or a raw HttpServer whose encrypted body holds no usable record. The other test
 * replaces the fresh files with multibyte text and lowers the stub's download threshold.
 */
package com.garnovel.common.cfgservice;

import static com.garnovel.common.cfgservice.CfgApps.cleanDataDir;
import static com.garnovel.common.cfgservice.CfgApps.freePort;
import static org.assertj.core.api.Assertions.assertThat;

import cfgstub.CfgServiceStub;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

/**
 * The rules the config download rests on: the signed request, the encrypted record body, and the
 * local cache the service falls back to when an answer can't be used.
 */
class CfgServiceRulesTest {

    static final String SALT = "rules-salt-0123456789";
    static final String GIT = "cfgservice-rules-test";

    /**
     * Row type for greeting.yaml; its public fields match the YAML keys lang and text.
     */
    public static class Greeting {
        public String lang;
        public String text;
    }

    /**
     * Each callback only stores its argument; the tests read the stored values after the context
     * has started.
     */
    public static class GreetingCfg implements CfgListener {
        volatile List<Greeting> rows;
        volatile ErrorMsgs errorMsgs;

        public void greetingChanged(List<Greeting> rows) {
            this.rows = rows;
        }

        public void errorMsgChanged(ErrorMsgs errorMsgs) {
            this.errorMsgs = errorMsgs;
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(GreetingCfg.class)
    static class App {
    }

    @TempDir
    Path folder;

    @BeforeEach
    void cacheOneVersion() throws Exception {
        // cleanDataDir returns the data folder even when nothing was there, so createDirectories
        // builds biz_conf from scratch each time.
        Path cache = Files.createDirectories(cleanDataDir(GIT).resolve("biz_conf"));
        // Cached copies carry the text "cached" and the stub's copies "fresh", so a row's text
        // tells whether the download or the cache supplied it.
        Files.writeString(cache.resolve("greeting-1.yaml"), "- {lang: en, text: cached}\n");
        Files.writeString(cache.resolve("error_msg-1.yaml"), "- {retCode: -1, retMsg: cached}\n");
        // A working stub would serve these; with the broken answers below they must not show up.
        Files.writeString(folder.resolve("greeting.yaml"), "- {lang: en, text: fresh}\n");
        Files.writeString(folder.resolve("error_msg.yaml"), "- {retCode: -1, retMsg: fresh}\n");
    }

    @AfterEach
    void clean() throws Exception {
        cleanDataDir(GIT);
    }

    static List<String> texts(ConfigurableApplicationContext ctx) {
        // Throws NullPointerException if greetingChanged never ran, since rows starts as null.
        return ctx.getBean(GreetingCfg.class).rows.stream().map(g -> g.text).toList();
    }

    /** A refused signature, or a body that decrypts but holds no records, leaves the cached rows. */
    @ParameterizedTest(name = "{0}")
    @ValueSource(strings = {"signed with another salt", "body without records"})
    void serviceStartsFromTheLocalCacheWhenTheAnswerCannotBeUsed(String answer) throws Exception {
        CfgServiceStub stub = null;
        HttpServer fake = null;
        int port;
        // The two cases share one start and one assertion; only the server answering on port
        // differs.
        if (answer.startsWith("signed")) {
            // The stub uses a salt other than the app's SALT, so the signature check between the
            // two sides fails.
            stub = new CfgServiceStub(0, folder, "another-salt-9876543210").start();
            port = stub.port();
        } else {
            // Encrypted with the right salt, so decryption succeeds, but the plain text is a
            // single line with no record length, so no record can be read from it.
            byte[] body = CfgServiceStub.encrypt(SALT, "greeting-2.yaml has no length\r\n");
            fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            fake.createContext("/", ex -> {
                // Drains the request body before answering.
                ex.getRequestBody().readAllBytes();
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                // The headers announce one file, greeting-2.yaml, which the body does not hold as
                // a record.
                ex.getResponseHeaders().set("X-FILENAMES", "greeting-2.yaml");
                ex.getResponseHeaders().set("X-RETURN-FILES", "1");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            fake.start();
            port = fake.getAddress().getPort();
        }
        // Both cases start the app with the real SALT, so only the answer differs from a working
        // setup.
        try (ConfigurableApplicationContext ctx = CfgApps.start(App.class, GIT, SALT, port, freePort())) {
            assertThat(texts(ctx)).containsExactly("cached");
        } finally {
            if (stub != null) {
                stub.stop();
            } else {
                // stub is null exactly when the raw server was started, so fake is set here.
                fake.stop(0);
            }
        }
    }

    /** Record lengths count chars, not bytes; a file over the limit is fetched from its download URL. */
    @Test
    void recordsCarryMultibyteTextAndLargeFilesComeThroughTheirDownloadUrl() throws Exception {
        // Each Chinese character is one char but three UTF-8 bytes, so lengths counted in bytes
        // would not line up with the records.
        Files.writeString(folder.resolve("greeting.yaml"), "- {lang: zh, text: 你好}\n- {lang: en, text: hello}\n");
        Files.writeString(folder.resolve("error_msg.yaml"), "- {retCode: -1, retMsg: 失败}\n");
        CfgServiceStub stub = new CfgServiceStub(0, folder, SALT).start();
        // greeting.yaml is 49 chars (53 UTF-8 bytes) and error_msg.yaml 28 chars (32 bytes). Only
        // greeting.yaml exceeds 40 in either unit, which is why exactly one download is expected.
        stub.setDownloadOver(40);
        try (ConfigurableApplicationContext ctx = CfgApps.start(App.class, GIT, SALT, stub.port(), freePort())) {
            assertThat(texts(ctx)).containsExactly("你好", "hello");
            // The empty default is not returned because -1 is in the downloaded table.
            assertThat(ctx.getBean(GreetingCfg.class).errorMsgs.getErrorMsg(-1, "")).isEqualTo("失败");
            assertThat(stub.downloads()).isEqualTo(1);
        } finally {
            stub.stop();
        }
    }
}
