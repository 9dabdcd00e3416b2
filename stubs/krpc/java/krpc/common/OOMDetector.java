// Stand-in for krpc, written from the project's callers: reports an OutOfMemoryError found
// anywhere in the cause chain of a caught throwable.
package krpc.common;

import java.util.IdentityHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OOMDetector {

    private static final Logger log = LoggerFactory.getLogger(OOMDetector.class);

    public static void detectOomException(Throwable e) {
        Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        Throwable t = e;
        while (t != null && seen.put(t, Boolean.TRUE) == null) {
            if (t instanceof OutOfMemoryError) {
                log.error("OutOfMemoryError detected: " + t.getMessage(), e);
                return;
            }
            t = t.getCause();
        }
    }
}
