// Stand-in for krpc, written from the project's callers: like AlwaysCallerRunsPolicy, but while
// the rejected task runs in the submitting thread, isFull is true for that thread, so the task
// can tell that it was rejected (bpe/FlowServicePlugin reads isFull.get()).
package krpc.common;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class AlwaysCallerRunsWithFlagPolicy implements RejectedExecutionHandler {

    public static final AlwaysCallerRunsWithFlagPolicy instance = new AlwaysCallerRunsWithFlagPolicy();

    /** True only inside a task this policy is running; false (never null) otherwise. */
    public static final ThreadLocal<Boolean> isFull = ThreadLocal.withInitial(() -> Boolean.FALSE);

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        Boolean old = isFull.get();
        isFull.set(Boolean.TRUE);
        try {
            r.run();
        } finally {
            isFull.set(old);
        }
    }
}
