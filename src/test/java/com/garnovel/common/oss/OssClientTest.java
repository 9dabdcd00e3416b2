/*
 * Runs the single shared OssClient against a local object server for both providers. One listener
 * is path-style for the Aliyun bucket; the other answers as the COS bucket's own endpoint. Setup
 * sets both providers, the temp dir and the provider list before init, then writes the one local
 * file every test uploads. Tests upload, read, sign, copy and delete through the client, checking
 * the server's on-disk store or fetching signed URLs over plain HTTP. Teardown closes the client,
 * the audit pool and the server.
 */
package com.garnovel.common.oss;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.garnovel.common.auditlog.AsyncAuditLogPool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ossstub.OssStubServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.slf4j.LoggerFactory;

/**
 * OssClient on both providers, each SDK talking to the replacement server (stubs/oss) on
 * 127.0.0.1: Aliyun path-style on one port, COS on a port that is its bucket's endpoint.
 */
class OssClientTest {

    static final String COS_BUCKET = "cos-bucket-1250000000";
    static final String ALI_BUCKET = "ali-bucket";
    static final byte[] CONTENT = "hello object storage\n".getBytes(StandardCharsets.UTF_8);

    @TempDir
    static Path tmp;
    static OssStubServer server;
    static int aliPort;
    static int cosPort;
    static AsyncAuditLogPool auditPool;
    /**
     * All tests use this one instance, so the configuration done in start() happens once and every
     * test sees it.
     */
    static OssClient client = OssClient.getInstance();
    static File local;

    @BeforeAll
    static void start() throws Exception {
        server = new OssStubServer(tmp.resolve("store"));
        // Port 0 asks for any free port, which listen returns. The Aliyun listener gets no bucket,
        // so its URLs carry the bucket in the path, as the signed-URL check below expects.
        aliPort = server.listen(0, null);
        cosPort = server.listen(0, COS_BUCKET);
        client.setCosConfig(config("http://127.0.0.1:" + cosPort, COS_BUCKET));
        client.setAliConfig(config("http://127.0.0.1:" + aliPort, ALI_BUCKET));
        client.setTempDir(tmp.resolve("work") + "/");
        client.setProviders("cos,ali");
        // init comes after every setter, so the client starts with both providers, the temp dir
        // and the provider order already set.
        client.init();
        auditPool = new AsyncAuditLogPool();
        local = tmp.resolve("hello.txt").toFile();
        Files.write(local.toPath(), CONTENT);
    }

    static OssConfig config(String endpoint, String bucket) {
        OssConfig c = new OssConfig();
        c.setEndpoint(endpoint);
        c.setAccessKey("test-ak");
        c.setSecretKey("test-sk");
        c.setBucketName(bucket);
        // Both providers share the test credentials and region; only the endpoint and the bucket
        // differ.
        c.setRegion("ap-guangzhou");
        return c;
    }

    @AfterAll
    static void stop() {
        client.close();
        auditPool.close();
        server.close();
    }

    @ParameterizedTest
    @ValueSource(strings = {"cos", "ali"})
    void uploadExistsDownloadSignedUrlDelete(String provider) throws Exception {
        Map<String, Object> meta = new HashMap<>();
        meta.put("contentType", "text/plain");
        meta.put("downloadFileName", "hello.txt");
        // The metadata sets the Content-Type and the download file name that the signed URL later
        // returns as response headers.
        String key = client.uploadFileWithProvider(local, OssTypeEnum.IMG, "txt", provider, meta);

        boolean ali = provider.equals("ali");
        // Aliyun keys carry an _ali_ marker after the type folder and COS keys do not. Every later
        // call passes only this key, with no provider.
        assertThat(key).startsWith(ali ? "img/_ali_" : "img/").endsWith(".txt");
        // The server keeps each object as a file under store/<bucket>/<key>, so the bytes are
        // checked without going through the client.
        assertThat(tmp.resolve("store").resolve(ali ? ALI_BUCKET : COS_BUCKET).resolve(key)).hasBinaryContent(CONTENT);
        assertThat(client.isObjectExist(key)).isTrue();

        assertThat(client.downloadFileToBytes(key)).isEqualTo(CONTENT);
        try (InputStream in = client.downloadFile(key)) {
            assertThat(in.readAllBytes()).isEqualTo(CONTENT);
        }
        Path target = tmp.resolve("download-" + provider + ".txt");
        assertThat(client.downloadFile(key, target.toString())).isTrue();
        assertThat(target).hasBinaryContent(CONTENT);

        // A stream of unknown length goes up too.
        String streamKey = client.uploadFileWithProvider(new ByteArrayInputStream(CONTENT), OssTypeEnum.IMG, "bin", provider);
        assertThat(client.downloadFileToBytes(streamKey)).isEqualTo(CONTENT);

        // The signed URL (path and query) fetches the object with the metadata given at upload.
        int port = ali ? aliPort : cosPort;
        String fileUrl = client.getFileUrl(key, 1);
        // getFileUrl returns only the path and query. The Aliyun path starts with the bucket and
        // the COS path with the key, matching how each listener was opened.
        assertThat(fileUrl).startsWith(ali ? "/" + ALI_BUCKET + "/" + key + "?" : "/" + key + "?");
        HttpResponse<byte[]> r = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + fileUrl)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertThat(r.statusCode()).isEqualTo(200);
        assertThat(r.body()).isEqualTo(CONTENT);
        assertThat(r.headers().firstValue("Content-Type")).hasValue("text/plain");
        assertThat(r.headers().firstValue("Content-Disposition")).hasValue("attachment;filename=\"hello.txt\"");
        // The full URL is compared only as a string; its https form is never fetched from the
        // plain-HTTP server.
        assertThat(client.getFullUrl(key)).startsWith("https://127.0.0.1:" + port + "/").contains(key + "?");

        assertThat(client.removeFile(key)).isTrue();
        assertThat(client.isObjectExist(key)).isFalse();
        // After removal, the byte download gives null and the file download gives false instead of
        // throwing.
        assertThat(client.downloadFileToBytes(key)).isNull();
        assertThat(client.downloadFile(key, tmp.resolve("missing-" + provider).toString())).isFalse();
    }

    @Test
    void copyCosToAli() throws Exception {
        String cosKey = client.uploadFileWithProvider(local, OssTypeEnum.IMG, "txt", "cos", null);
        // Copies the COS object into the Aliyun bucket. The result carries a success flag, a
        // reason, the new key and its full URL.
        OssClient.CopyResult r = client.copyCosToAli(cosKey);

        assertThat(r.success).as(r.reason).isTrue();
        assertThat(r.remoteKey).startsWith("img/_ali_").endsWith(".txt");
        assertThat(r.fullUrl).startsWith("https://127.0.0.1:" + aliPort + "/" + ALI_BUCKET + "/" + r.remoteKey + "?");
        assertThat(client.downloadFileToBytes(r.remoteKey)).isEqualTo(CONTENT);
        // The COS source is still there, so this is a copy, not a move.
        assertThat(client.isObjectExist(cosKey)).isTrue();

        // A key that already has the Aliyun marker is refused with a reason instead of being
        // copied again.
        OssClient.CopyResult again = client.copyCosToAli(r.remoteKey);
        assertThat(again.success).isFalse();
        assertThat(again.reason).isEqualTo("source remotekey is already ali oss");
    }

    @Test
    void downloadFileAndRemoveKeepsTheObjectWhenTheDownloadFails() throws Exception {
        String key = client.uploadFile(local, OssTypeEnum.IMG, "txt");
        String noDir = tmp.resolve("no-such-dir").resolve("x.txt").toString();
        // The target's directory does not exist, so the download fails and the object must still
        // be on the server. Only the second call, with a writable target, removes it.
        assertThat(client.downloadFileAndRemove(key, noDir)).isFalse();
        assertThat(client.isObjectExist(key)).isTrue();

        Path target = tmp.resolve("moved.txt");
        assertThat(client.downloadFileAndRemove(key, target.toString())).isTrue();
        assertThat(target).hasBinaryContent(CONTENT);
        assertThat(client.isObjectExist(key)).isFalse();
    }

    @Test
    void eachCallWritesAnAuditLine() throws Exception {
        Logger audit = (Logger) LoggerFactory.getLogger("auditlog.client");
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        audit.addAppender(appender);
        try {
            String key = client.uploadFileWithProvider(local, OssTypeEnum.IMG, "txt", "ali", null);
            // Polls up to 100 times at 50 ms, about five seconds in all, because the audit line
            // can be written after the upload returns.
            for (int i = 0; i < 100 && appender.list.isEmpty(); i++) {
                Thread.sleep(50);
            }
            List<String> lines = appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
            // Expects exactly one line, because the upload is the only client call inside this
            // block.
            assertThat(lines).hasSize(1);
            // ..., sequence, traceId, spanId, serviceId (of "oss"), msgId 1, name, retCode, duration, params, result
            assertThat(lines.get(0))
                    .containsPattern(",   \\d*024,   1,   OSS\\.uploadfile,   0,   \\d+,   ")
                    .contains("params:" + local + "|IMG|txt|ali,   ")
                    .contains("result:" + key);
        } finally {
            // Detaching in finally stops the list appender from collecting lines from later tests.
            audit.detachAppender(appender);
        }
    }
}
