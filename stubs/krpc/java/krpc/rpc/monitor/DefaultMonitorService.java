// Stand-in for krpc, written from the project's callers: names of the virtual services the
// monitor reports, and the extra JSON copy of each audit line
// (loggers krpc.extrajsonserverlog / krpc.extrajsonclientlog, krpc.monitor.enableExtraJsonLog).
package krpc.rpc.monitor;

import java.util.LinkedHashMap;
import java.util.Map;

import krpc.common.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMonitorService {

    public static final DefaultMonitorService extraJsonLog = new DefaultMonitorService();
    public static volatile Map<Integer, String> vsServiceNames = new LinkedHashMap<>();

    static final Logger serverLog = LoggerFactory.getLogger("krpc.extrajsonserverlog");
    static final Logger clientLog = LoggerFactory.getLogger("krpc.extrajsonclientlog");

    volatile boolean enabled = false;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Writes the audit line s as JSON with its fields split on ",   ". */
    public void extraJsonLog(String s, boolean isServer, boolean isStress, boolean hasAtpId) {
        if (!enabled) {
            return;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", isServer ? "server" : "client");
        m.put("stress", isStress);
        m.put("atp", hasAtpId);
        m.put("fields", s.split(",   "));
        (isServer ? serverLog : clientLog).info(Json.toJson(m));
    }
}
