// Stand-in for krpc, written from the project's callers: called by QuickTimerEngine when a timer
// expires, with the data given to newTimer.
package krpc.rpc.util;

public interface QuickTimerCallback {

    void timeout(Object data);
}
