// Stand-in for krpc, written from the project's callers: a coarse timer. Every checkInterval ms
// a daemon thread calls the callback for each timer whose time has passed.
package krpc.rpc.util;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import krpc.common.NamedThreadFactory;

public class QuickTimerEngine {

    private static final Logger log = LoggerFactory.getLogger(QuickTimerEngine.class);

    private static final class Timer implements Comparable<Timer> {
        final long expireAt;
        final long seq;
        final Object data;

        Timer(long expireAt, long seq, Object data) {
            this.expireAt = expireAt;
            this.seq = seq;
            this.data = data;
        }

        @Override
        public int compareTo(Timer o) {
            int c = Long.compare(expireAt, o.expireAt);
            return c != 0 ? c : Long.compare(seq, o.seq);
        }
    }

    private final QuickTimerCallback callback;
    private final PriorityQueue<Timer> timers = new PriorityQueue<>();
    private final AtomicLong seq = new AtomicLong();
    private int checkInterval = 100;
    private ScheduledExecutorService scheduler;

    public QuickTimerEngine(QuickTimerCallback callback) {
        this.callback = callback;
    }

    public void setCheckInterval(int checkInterval) {
        this.checkInterval = checkInterval;
    }

    public synchronized void init() {
        if (scheduler != null) {
            return;
        }
        int interval = checkInterval > 0 ? checkInterval : 100;
        scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("krpc_quicktimer"));
        scheduler.scheduleWithFixedDelay(this::check, interval, interval, TimeUnit.MILLISECONDS);
    }

    public synchronized void close() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        synchronized (timers) {
            timers.clear();
        }
    }

    /** Calls callback.timeout(data) once, about timeoutMs from now. */
    public void newTimer(int timeoutMs, Object data) {
        long expireAt = System.nanoTime() / 1000000 + Math.max(timeoutMs, 0);
        synchronized (timers) {
            timers.add(new Timer(expireAt, seq.incrementAndGet(), data));
        }
    }

    void check() {
        long now = System.nanoTime() / 1000000;
        List<Object> expired = new ArrayList<>();
        synchronized (timers) {
            while (!timers.isEmpty() && timers.peek().expireAt <= now) {
                expired.add(timers.poll().data);
            }
        }
        for (Object data : expired) {
            try {
                callback.timeout(data);
            } catch (Throwable e) {
                log.error("timer callback exception", e);
            }
        }
    }
}
