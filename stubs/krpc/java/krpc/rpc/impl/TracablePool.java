// Stand-in for krpc, written from the project's callers: a thread pool whose tasks run in the
// trace context of the thread that posted them.
package krpc.rpc.impl;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import krpc.common.NamedThreadFactory;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

public class TracablePool {

    String name = "tracable_pool";
    int threads = 1;
    int maxThreads = 0;
    int queueSize = 10000;
    ThreadPoolExecutor pool;

    public void init() {
        int max = Math.max(threads, maxThreads);
        pool = new ThreadPoolExecutor(threads, max, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(queueSize),
                new NamedThreadFactory(name));
    }

    public void close() {
        if (pool != null) {
            pool.shutdown();
        }
    }

    public void post(Runnable r) {
        TraceContext ctx = Trace.currentContext();
        pool.execute(() -> {
            Trace.restoreDetachedContext(ctx);
            try {
                r.run();
            } finally {
                Trace.clearContext();
            }
        });
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }
}
