// Stand-in for krpc, written from the project's callers: one problem reported by a HealthPlugin.
package krpc.rpc.core;

public class HealthStatus {

    public final String alarmId;
    public final boolean ok;
    public final String msg;
    public final String type;
    public final String addrs;

    public HealthStatus(String alarmId, boolean ok, String msg, String type, String addrs) {
        this.alarmId = alarmId;
        this.ok = ok;
        this.msg = msg;
        this.type = type;
        this.addrs = addrs;
    }
}
