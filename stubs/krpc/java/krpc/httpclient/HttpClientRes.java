// Stand-in for krpc, written from the project's callers: the result of DefaultHttpClient.call.
// retCode is 0 when an HTTP response arrived (whatever its status), negative (see
// krpc.common.RetCodes) when the call failed.
package krpc.httpclient;

import java.net.http.HttpHeaders;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class HttpClientRes {

    private int retCode;
    private int httpCode;
    private HttpHeaders headers;
    private byte[] rawContent;

    HttpClientRes(int retCode) {
        this.retCode = retCode;
    }

    HttpClientRes(int httpCode, HttpHeaders headers, byte[] rawContent) {
        this.httpCode = httpCode;
        this.headers = headers;
        this.rawContent = rawContent;
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    /** The HTTP status, 0 when no response arrived. */
    public int getHttpCode() {
        return httpCode;
    }

    /** The body decoded with the charset of the content type (UTF-8 if none); "" without a body. */
    public String getContent() {
        if (rawContent == null) {
            return "";
        }
        return new String(rawContent, charset());
    }

    public byte[] getRawContent() {
        return rawContent;
    }

    /** The media type of the response in lower case, without parameters; "" when absent. */
    public String getContentType() {
        String ct = getHeader("content-type");
        if (ct == null) {
            return "";
        }
        int p = ct.indexOf(';');
        return (p >= 0 ? ct.substring(0, p) : ct).trim().toLowerCase(Locale.ROOT);
    }

    /** The first value of the header (name in any case), or null. */
    public String getHeader(String name) {
        if (headers == null) {
            return null;
        }
        return headers.firstValue(name).orElse(null);
    }

    private Charset charset() {
        String ct = getHeader("content-type");
        if (ct != null) {
            for (String part : ct.split(";")) {
                String s = part.trim();
                if (s.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    String cs = s.substring("charset=".length()).trim().replace("\"", "");
                    try {
                        return Charset.forName(cs);
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
