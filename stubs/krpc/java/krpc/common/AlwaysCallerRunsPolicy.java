// Stand-in for krpc, written from the project's callers: a rejection handler that runs the
// rejected task in the submitting thread, even when the pool is shut down.
package krpc.common;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class AlwaysCallerRunsPolicy implements RejectedExecutionHandler {

    public static final AlwaysCallerRunsPolicy instance = new AlwaysCallerRunsPolicy();

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        r.run();
    }
}
