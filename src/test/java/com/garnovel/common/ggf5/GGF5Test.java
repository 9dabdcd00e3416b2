/*
 * Checks how GGF5 strategies choose between a main resource and its backups by breaker state, and
 * how failures move a breaker between CLOSE, OPEN and HALF_OPEN. Res is a ResourceWrapper whose
 * outcome the test sets. It counts its calls and records the resources its breaker callback
 * reports. strategy() wraps a fixed main and backup list in a ResourceSelector and asks a new GGF5
 * for the named strategy. served() reads back the name of the resource that ran. For the random
 * strategies, servedOver() collects the names seen over many calls.
 */
package com.garnovel.common.ggf5;

import static com.garnovel.common.ggf5.resource.BreakerState.CLOSE;
import static com.garnovel.common.ggf5.resource.BreakerState.HALF_OPEN;
import static com.garnovel.common.ggf5.resource.BreakerState.OPEN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnovel.common.ggf5.resource.BreakerState;
import com.garnovel.common.ggf5.resource.Param;
import com.garnovel.common.ggf5.resource.ResourceWrapper;
import com.garnovel.common.ggf5.resource.Result;
import com.garnovel.common.ggf5.resource.Threshold;
import com.garnovel.common.ggf5.strategy.IStrategy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class GGF5Test {

    /**
     * Shared request; Res ignores it.
     */
    private static final Param P = new Param();

    /** A resource whose outcome the test sets; every Result carries the resource name as msg. */
    static class Res extends ResourceWrapper {
        private final String name;
        // No initializer on purpose: super() already fills it through getBreakerThreshold().
        private Threshold threshold;
        Boolean ok = true; // null makes doExecute throw
        /**
         * Counts doExecute runs, which shows that OPEN resources are skipped.
         */
        int calls;
        /**
         * The breaker callback appends here, once per reported resource.
         */
        final List<ResourceWrapper> opened = new ArrayList<>();

        Res(String name) { this.name = name; }

        /**
         * Sets a state directly, so a test can start from OPEN or HALF_OPEN without driving
         * failures.
         */
        Res in(BreakerState state) {
            changeBreakerState(state);
            return this;
        }

        @Override
        public String getName() { return name; }

        @Override
        public Threshold getBreakerThreshold() {
            // With a volume of 4 and 50 %, a breaker opens only after at least 4 requests with
            // more than half of them failed: 3 of 6 keeps it closed, 4 of 7 opens it.
            if (threshold == null) {
                threshold = new Threshold();
                threshold.setRequestVolumeThreshold(4);
                threshold.setErrorThresholdPercentage(50f);
            }
            return threshold;
        }

        @Override
        public Result doExecute(Param param) {
            calls++;
            if (ok == null) {
                throw new IllegalStateException("boom");
            }
            Result result = ok ? Result.success() : Result.fail();
            // The name as msg is how served() tells which resource handled the call.
            result.setMsg(name);
            return result;
        }

        @Override
        public BreakerCallback getBreakerCallback() { return opened::add; }
    }

    /**
     * The selector returns the same main and backups for any Param; name is one of "failFast",
     * "main", "backupRandom" or "random".
     */
    private static IStrategy strategy(String name, Res main, Res... backups) {
        List<ResourceWrapper> backupList = List.<ResourceWrapper>of(backups);
        return new GGF5(new ResourceSelector() {
            @Override
            public ResourceWrapper getMainResource(Param param) { return main; }

            @Override
            public List<ResourceWrapper> getBackUpResources(Param param) { return backupList; }
        }).getStrategy(name);
    }

    private static String served(IStrategy strategy) {
        return strategy.execute(P).getMsg();
    }

    /**
     * Twenty calls show that only one candidate is chosen; 200 calls make it very likely that
     * every candidate of a random pick shows up.
     */
    private static Set<String> servedOver(IStrategy strategy, int times) {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < times; i++) {
            names.add(served(strategy));
        }
        return names;
    }

    @Test
    void failFastUsesClosedThenHalfOpenBackupAndOtherwiseFails() {
        Res main = new Res("main").in(OPEN);
        Res open = new Res("open").in(OPEN);
        Res half = new Res("half").in(HALF_OPEN);
        Res closed = new Res("closed");
        IStrategy failFast = strategy("failFast", main, open, half, closed);

        assertEquals("closed", served(failFast)); // CLOSE wins over HALF_OPEN and list order
        closed.changeBreakerState(OPEN);
        assertEquals("half", served(failFast));
        half.changeBreakerState(OPEN);
        // Every resource is now OPEN, so failFast returns a failed Result instead of calling one.
        Result none = failFast.execute(P);
        assertFalse(none.isGgf5Success());
        assertEquals("no available resource", none.getMsg());
        // No OPEN resource ran at any point.
        assertEquals(0, main.calls + open.calls);
    }

    @Test
    void mainUsesAvailableBackupElseTheOpenMainResource() {
        Res main = new Res("main").in(OPEN);
        Res backup = new Res("backup");
        IStrategy mainStrategy = strategy("main", main, backup);

        assertEquals("backup", served(mainStrategy));
        backup.changeBreakerState(OPEN);
        // With no backup available, the main strategy still calls the OPEN main.
        assertEquals("main", served(mainStrategy));
    }

    @Test
    void backupRandomPicksAnyBackupWhenNoneIsAvailable() {
        Res main = new Res("main").in(OPEN);
        Res b1 = new Res("b1").in(OPEN);
        Res b2 = new Res("b2").in(OPEN);
        Res b3 = new Res("b3");
        IStrategy backupRandom = strategy("backupRandom", main, b1, b2, b3);

        assertEquals(Set.of("b3"), servedOver(backupRandom, 20));
        b3.changeBreakerState(OPEN);
        assertEquals(Set.of("b1", "b2", "b3"), servedOver(backupRandom, 200)); // never main
        // No backups at all gives the same failure, not the main resource.
        assertEquals("no available resource", served(strategy("backupRandom", main)));
    }

    @Test
    void randomPicksAmongMainAndBackupsWhenNoBackupIsAvailable() {
        Res main = new Res("main").in(OPEN);
        Res b1 = new Res("b1").in(OPEN);
        Res b2 = new Res("b2");
        IStrategy random = strategy("random", main, b1, b2);

        assertEquals(Set.of("b2"), servedOver(random, 20));
        b2.changeBreakerState(OPEN);
        // Unlike backupRandom, random also picks main once every backup is OPEN.
        assertEquals(Set.of("main", "b1", "b2"), servedOver(random, 200));
    }

    @Test
    void failuresAboveThresholdOpenBreakerAndRedirectCalls() {
        Res main = new Res("main");
        Res backup = new Res("backup");
        IStrategy failFast = strategy("failFast", main, backup);

        // Calls 1-2 fail below the 4-request volume; after call 6 exactly 50 % failed, not above 50 %.
        for (Boolean ok : new Boolean[] {false, false, true, true, true, false}) {
            main.ok = ok;
            // Main serves every call while its breaker stays closed, whatever the call returns.
            assertEquals("main", served(failFast));
        }
        assertEquals(CLOSE, main.getState());
        assertTrue(main.opened.isEmpty());

        main.ok = null; // a throwing resource counts as a failure: 4 of 7 failed
        Result tripped = failFast.execute(P);
        assertFalse(tripped.isGgf5Success());
        // The exception comes back as a failed Result, not as a throw.
        assertEquals("doExecute exception", tripped.getMsg());
        assertEquals(OPEN, main.getState());
        assertEquals(List.of(main), main.opened);

        main.ok = true;
        // failFast now skips the OPEN main; main.calls stays 7, the six calls plus the throwing
        // one.
        assertEquals("backup", served(failFast));
        assertEquals(7, main.calls);
    }

    @Test
    void afterSleepWindowHalfOpenReopensOnFailureAndClosesOnSuccesses() throws InterruptedException {
        Res reopening = new Res("reopening");
        Res recovering = new Res("recovering");
        IStrategy toReopening = strategy("failFast", reopening);
        IStrategy toRecovering = strategy("failFast", recovering);
        for (Res res : List.of(reopening, recovering)) {
            // A one-second sleep window lets the test wait for HALF_OPEN.
            res.getThreshold().setSleepWindowInSeconds(1);
            res.ok = false;
        }
        // Four failed calls reach the volume of 4 at 100 % failures, which opens both breakers.
        for (int i = 0; i < 4; i++) {
            toReopening.execute(P);
            toRecovering.execute(P);
        }
        assertEquals(OPEN, reopening.getState());
        assertEquals(OPEN, recovering.getState());

        // 1010 ms is just past the one-second window.
        Thread.sleep(1010);
        assertEquals(HALF_OPEN, reopening.getState());
        assertEquals(HALF_OPEN, recovering.getState());

        assertEquals("reopening", served(toReopening)); // half-open main takes the call again
        assertEquals(OPEN, reopening.getState());
        // Reported twice: at the first trip and when the HALF_OPEN failure reopens it.
        assertEquals(List.of(reopening, reopening), reopening.opened);

        recovering.ok = true; // needs more than continueSuccessCountToRevert (1) successes in a row
        assertEquals("recovering", served(toRecovering));
        // One success is not enough; the second one closes the breaker.
        assertEquals(HALF_OPEN, recovering.getState());
        assertEquals("recovering", served(toRecovering));
        assertEquals(CLOSE, recovering.getState());
    }
}
