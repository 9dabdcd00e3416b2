// Stand-in for krpc, written from the project's callers: an HTTP request for DefaultHttpClient.
package krpc.httpclient;

public class HttpClientReq {

    private final String method;
    private final String url;
    private String content;
    private int timeout = 3000;

    public HttpClientReq(String method, String url) {
        this.method = method;
        this.url = url;
    }

    /** The request body, sent as UTF-8 JSON. */
    public void setContent(String content) {
        this.content = content;
    }

    /** Milliseconds for the whole call. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    String method() {
        return method;
    }

    String url() {
        return url;
    }

    String content() {
        return content;
    }

    int timeout() {
        return timeout;
    }
}
