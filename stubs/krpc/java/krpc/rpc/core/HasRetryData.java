// Stand-in for krpc, written from the project's callers: a component holding calls still to be retried.
package krpc.rpc.core;

import java.util.Map;

public interface HasRetryData {

    boolean hasRetryData();

    int dumpSize(Map<String, Object> metrics);
}
