// Stand-in for krpc, written from the project's callers: alarms go to the krpc.alarm logger.
package krpc.rpc.bootstrap.spring;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmUtils {

    static final Logger log = LoggerFactory.getLogger("krpc.alarm");

    public static void alarm(String alarmId, String msg, String type, String addrs) {
        log.warn("alarm, alarmId={}, type={}, addrs={}, msg={}", alarmId, type, addrs, msg);
    }
}
