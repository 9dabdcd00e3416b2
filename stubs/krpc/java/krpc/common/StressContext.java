// Stand-in for krpc, written from the project's callers: stress flags of the line being logged
// on an async log thread.
package krpc.common;

public class StressContext {

    static final ThreadLocal<boolean[]> flags = ThreadLocal.withInitial(() -> new boolean[2]);

    public static void setFlag(boolean isStress, boolean hasAtpId) {
        boolean[] f = flags.get();
        f[0] = isStress;
        f[1] = hasAtpId;
    }

    public static boolean isNoStress() {
        return !flags.get()[0];
    }

    public static boolean isStress() {
        boolean[] f = flags.get();
        return f[0] && !f[1];
    }

    public static boolean isStressAtp() {
        boolean[] f = flags.get();
        return f[0] && f[1];
    }
}
