// Stand-in for krpc, written from the project's callers: a bean that adds its figures to /dump.
package krpc.rpc.core;

import java.util.Map;

public interface DumpPlugin {

    void dump(Map<String, Object> metrics);
}
