// Stand-in for krpc, written from the project's callers: a bean that reports problems to /health.
package krpc.rpc.core;

import java.util.List;

public interface HealthPlugin {

    void healthCheck(List<HealthStatus> list);
}
