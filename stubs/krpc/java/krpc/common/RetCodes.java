// Stand-in for krpc, written from the project's callers: framework return codes for exceptions,
// and which codes are worth retrying.
package krpc.common;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpTimeoutException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Codes from -1 to -999 are framework codes (transport, timeout, pool, plugin failures, and -1
 * as a generic failure); codes at or below -1000 and positive codes are business codes.
 */
public class RetCodes {

    /** The peer could not be reached. */
    public static final int CONNECTION_ERROR = -601;
    /** The call did not finish in time. */
    public static final int TIMEOUT = -602;
    /** The waiting thread was interrupted. */
    public static final int INTERRUPTED = -603;
    /** The request itself is invalid (bad url, method...); retrying cannot help. */
    public static final int INVALID_REQUEST = -604;
    /** The response is larger than the client accepts; retrying cannot help. */
    public static final int RESPONSE_TOO_LARGE = -605;
    /** Any other exception. */
    public static final int EXEC_EXCEPTION = -620;

    public static int getExceptionRetCode(Throwable e) {
        Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        for (Throwable t = e; t != null && seen.put(t, Boolean.TRUE) == null; t = t.getCause()) {
            if (t instanceof HttpConnectTimeoutException || t instanceof ConnectException
                    || t instanceof NoRouteToHostException || t instanceof UnknownHostException) {
                return CONNECTION_ERROR;
            }
            if (t instanceof TimeoutException || t instanceof SocketTimeoutException
                    || t instanceof HttpTimeoutException || t.getClass().getSimpleName().endsWith("TimeoutException")) {
                return TIMEOUT;
            }
            if (t instanceof InterruptedException || t instanceof InterruptedIOException) {
                return INTERRUPTED;
            }
        }
        return EXEC_EXCEPTION;
    }

    /** True for framework failures that may pass (timeouts, connection errors, full pools, -1...). */
    public static boolean canRecover(int retCode) {
        if (retCode >= 0 || retCode <= -1000) {
            return false;
        }
        return retCode != INVALID_REQUEST && retCode != RESPONSE_TOO_LARGE;
    }
}
