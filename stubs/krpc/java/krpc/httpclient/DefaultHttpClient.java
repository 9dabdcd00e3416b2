// Stand-in for krpc, written from the project's callers: a blocking HTTP client on
// java.net.http.HttpClient. Failures are returned as a negative retCode, never thrown.
package krpc.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import krpc.common.NamedThreadFactory;
import krpc.common.RetCodes;

public class DefaultHttpClient {

    private static final Logger log = LoggerFactory.getLogger(DefaultHttpClient.class);

    private int maxResponseContentLength = 10000000;
    private ExecutorService executor;
    private HttpClient client;

    /** Responses with a longer body fail with RetCodes.RESPONSE_TOO_LARGE. */
    public void setMaxResponseContentLength(int maxResponseContentLength) {
        this.maxResponseContentLength = maxResponseContentLength;
    }

    public synchronized void init() {
        if (client != null) {
            return;
        }
        executor = Executors.newCachedThreadPool(new NamedThreadFactory("krpc_httpclient"));
        client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .executor(executor)
                .build();
    }

    public synchronized void close() {
        client = null;
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    /** Sends the request; a body is sent as application/json in UTF-8. */
    public HttpClientRes call(HttpClientReq req) {
        HttpClient c;
        synchronized (this) {
            c = client;
        }
        if (c == null) {
            log.error("http client is not initialized or already closed");
            return new HttpClientRes(RetCodes.EXEC_EXCEPTION);
        }
        HttpRequest request;
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(req.url()));
            if (req.timeout() > 0) {
                b.timeout(Duration.ofMillis(req.timeout()));
            }
            String content = req.content();
            if (content != null) {
                b.header("Content-Type", "application/json; charset=utf-8");
                b.method(req.method().toUpperCase(), HttpRequest.BodyPublishers.ofString(content, StandardCharsets.UTF_8));
            } else {
                b.method(req.method().toUpperCase(), HttpRequest.BodyPublishers.noBody());
            }
            request = b.build();
        } catch (Exception e) {
            log.error("invalid http request, method=" + req.method() + ", url=" + req.url() + ", e=" + e.getMessage());
            return new HttpClientRes(RetCodes.INVALID_REQUEST);
        }
        try {
            HttpResponse<InputStream> res = c.send(request, HttpResponse.BodyHandlers.ofInputStream());
            byte[] body;
            try (InputStream in = res.body()) {
                body = readLimited(in);
            }
            if (body == null) {
                log.error("http response too large, url=" + req.url() + ", max=" + maxResponseContentLength);
                return new HttpClientRes(RetCodes.RESPONSE_TOO_LARGE);
            }
            return new HttpClientRes(res.statusCode(), res.headers(), body);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new HttpClientRes(RetCodes.INTERRUPTED);
        } catch (IOException e) {
            int retCode = RetCodes.getExceptionRetCode(e);
            if (retCode == RetCodes.EXEC_EXCEPTION) {
                retCode = RetCodes.CONNECTION_ERROR; // e.g. connection reset or closed by the peer
            }
            log.error("http call failed, url=" + req.url() + ", retCode=" + retCode + ", e=" + e);
            return new HttpClientRes(retCode);
        } catch (Exception e) {
            log.error("http call failed, url=" + req.url() + ", e=" + e);
            return new HttpClientRes(RetCodes.getExceptionRetCode(e));
        }
    }

    /** The whole stream, or null when it is longer than maxResponseContentLength. */
    private byte[] readLimited(InputStream in) throws IOException {
        if (maxResponseContentLength <= 0) {
            return in.readAllBytes();
        }
        byte[] data = in.readNBytes(maxResponseContentLength);
        if (data.length == maxResponseContentLength && in.read() >= 0) {
            return null;
        }
        return data;
    }
}
