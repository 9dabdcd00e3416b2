// Stand-in for krpc, written from the project's callers: data reports go to the krpc.reportdata
// logger.
package krpc.rpc.bootstrap.spring;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportDataUtils {

    static final Logger log = LoggerFactory.getLogger("krpc.reportdata");

    public static void reportData(int type, String data) {
        log.info("type={}, data={}", type, data);
    }
}
