// Stand-in for krpc, written from the project's callers: profile switches of the runtime.
package krpc.common;

public class ProfileInfo {

    /** Set from krpc.monitor.reportAtpLog by RpcAppInitBean. */
    static volatile boolean reportAtpLog = false;

    public static boolean needReportAtpLog() {
        return reportAtpLog;
    }

    public static void setReportAtpLog(boolean v) {
        reportAtpLog = v;
    }
}
