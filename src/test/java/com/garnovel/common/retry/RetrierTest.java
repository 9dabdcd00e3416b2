/*
 * Tests Retrier in a small Spring context that holds one recording Target bean. A submitted
 * RetryTask names that bean and its method, and the retrier calls it again after the given waits
 * until a call returns 0. Each test builds a context with runner, submits a task and uses waitFor
 * to block until enough calls are seen before the context closes. The assertions then check the
 * recorded notes, call counts and timestamps.
 */
package com.garnovel.common.retry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class RetrierTest {

    /** Answers each call with the next code (the last one repeats) and records the call. */
    static class Target {
        final int[] codes;
        final List<Long> times = new CopyOnWriteArrayList<>();
        final List<Object> seen = new CopyOnWriteArrayList<>();

        Target(int... codes) {
            this.codes = codes;
        }

        public int send(String note, Long id) {
            times.add(System.currentTimeMillis());
            // The third part is RetryContext.retriedTimes as seen during the call; the tests
            // expect it to count 1, 2, 3 across attempts.
            seen.add(note + "/" + id + "/" + RetryContext.retriedTimes.get());
            // times already includes this call, so the first call reads codes[0]; with codes
            // {-601, 0}, a third call reads index min(3, 2) - 1 = 1, so the last code repeats.
            return codes[Math.min(times.size(), codes.length) - 1];
        }
    }

    static ApplicationContextRunner runner(Path dir, Target target) {
        return new ApplicationContextRunner()
                .withBean("target", Target.class, () -> target)
                .withBean("retrier", Retrier.class, () -> {
                    Retrier r = new Retrier();
                    r.setDataDir(dir.toString());
                    return r;
                }, d -> {
                    // Each context run starts and closes its own Retrier, so a second run on the
                    // same directory gets a fresh one.
                    d.setInitMethodName("init");
                    d.setDestroyMethodName("close");
                });
    }

    static void waitFor(Target t, int calls) throws InterruptedException {
        // Polls for at most 100 × 100 ms = 10 s and does not fail by itself; the assertions that
        // follow report a shortfall.
        for (int i = 0; i < 100 && t.times.size() < calls; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void failingCallIsRetriedWithTheWaitsUntilItSucceeds(@TempDir Path dir) throws Exception {
        Target target = new Target(-601, -601, 0);
        runner(dir, target).run(ctx -> {
            // a null argument and a long that goes through the queue's JSON
            ctx.getBean(Retrier.class).submit(new RetryTask("target", "send", null, 7L).setWaitSeconds(1, 2));
            waitFor(target, 3);
        });
        assertEquals(List.of("null/7/1", "null/7/2", "null/7/3"), target.seen);
        assertTrue(target.times.get(1) - target.times.get(0) >= 1900);
        assertTrue(target.times.get(2) - target.times.get(1) >= 1900);
    }

    @Test
    void taskStoredAMonthAgoRunsAtOnce(@TempDir Path dir) throws Exception {
        Target target = new Target(0);
        runner(dir, target).run(ctx -> {
            RetryTask task = new RetryTask("target", "send", "old", 3L).setWaitSeconds(1);
            // Moves the stored timestamp back 30 days, so the one-second wait has long passed when
            // the task is submitted.
            task.timestamp -= 30L * 24 * 3600 * 1000;
            ctx.getBean(Retrier.class).submit(task);
            waitFor(target, 1);
        });
        assertEquals(List.of("old/3/1"), target.seen);
    }

    @Test
    void nonRecoverableCodeEndsRetrying(@TempDir Path dir) throws Exception {
        Target target = new Target(-601, -1000, 0);
        runner(dir, target).run(ctx -> {
            ctx.getBean(Retrier.class).submit(new RetryTask("target", "send", "x", 1L).setWaitSeconds(1));
            waitFor(target, 2);
            // Waits longer than the 1 s retry wait, so a third call would show up if retrying had
            // gone on after -1000.
            Thread.sleep(1500);
        });
        assertEquals(2, target.times.size());
    }

    @Test
    void queuedTaskRunsAfterARestartOnTheSameDirectory(@TempDir Path dir) throws Exception {
        Target first = new Target(-601);
        runner(dir, first).run(ctx -> {
            ctx.getBean(Retrier.class).submit(new RetryTask("target", "send", "later", 9L).setWaitSeconds(1));
        });
        Target second = new Target(0);
        runner(dir, second).run(ctx -> {
            waitFor(second, 1);
        });
        // The first context closes right after submit, inside the 1 s wait, so only the second
        // retrier, reading the same directory, makes the call.
        assertEquals(0, first.times.size());
        assertEquals(List.of("later/9/1"), second.seen);
    }
}
