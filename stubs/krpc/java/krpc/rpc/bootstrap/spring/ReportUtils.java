// Stand-in for krpc, written from the project's callers: the monitor's record of each call to
// or from a virtual service goes to the krpc.report logger.
package krpc.rpc.bootstrap.spring;

import krpc.rpc.core.VirtualServiceClosure;
import krpc.rpc.monitor.DefaultMonitorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportUtils {

    static final Logger log = LoggerFactory.getLogger("krpc.report");

    public static void report(VirtualServiceClosure c) {
        if (!log.isInfoEnabled()) {
            return;
        }
        String serviceName = DefaultMonitorService.vsServiceNames.get(c.getServiceId());
        log.info("{},{},{},{},{},{},{},{},{}", c.isServer() ? "server" : "client", c.getServiceId(), serviceName,
                c.getMsgId(), c.getMsgName(), c.getRetCode(), c.getTimeUsedMicros(), c.getResponseTimeMicros(),
                c.getTraceId());
    }
}
