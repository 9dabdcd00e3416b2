/*
 * Reports per-address HTTP error counts for health and dump output. dump fetches the current
 * counts from HttpErrorCounter, writes each under a "webclient.<address>.curErrorCount" key and
 * alarms for each address at or above the configured threshold, then publishes the counts.
 * healthCheck reads that published snapshot, so it reports nothing until dump has run once. The
 * AtomicReference lets the two calls share the snapshot without locking.
 */
package com.garnovel.common.http;

import com.garnovel.common.envconfig.EnvGlobal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;

import org.springframework.beans.factory.annotation.Autowired;

public class WebClientHealthDumpPlugin implements HealthPlugin, DumpPlugin {
    /**
     * The alarm id is the global service id with "007" appended, and both the alarm and the health
     * status use it.
     */
    private String alarmId = EnvGlobal.globalServiceId + "007";

    @Autowired
    private WebClientProperties webClientProperties;

    private AtomicReference<HashMap<String, Integer>> lastDumpErrorCount = new AtomicReference<>();

    // 根据最近一次dump得到的错误次数检查健康状态
    public void healthCheck(List<HealthStatus> list) {
        HashMap<String, Integer> last = lastDumpErrorCount.get();
        if (last == null) {
            return;
        }

        for (Map.Entry<String, Integer> entry : last.entrySet()) {
            String addrs = entry.getKey();
            int n = entry.getValue();
            // The threshold is read on each call. With the default of 5, an address with 5 errors
            // is reported unhealthy and one with 4 is not.
            if (n >= webClientProperties.getErrorCountToAlarm()) {
                HealthStatus healthStatus = new HealthStatus(alarmId, false, "rest client has error", "rest", addrs);
                list.add(healthStatus);
            }
        }
    }

    // 输出各地址的错误次数, 达到阈值时告警
    public void dump(Map<String, Object> map) {
        map.put("webclient.errorCountToAlarm", webClientProperties.getErrorCountToAlarm());
        HashMap<String, Integer> errorCounts = HttpErrorCounter.getErrorCount();
        for (Map.Entry<String, Integer> entry : errorCounts.entrySet()) {
            String addrs = entry.getKey();
            int curErrorCount = entry.getValue();
            map.put("webclient." + addrs + ".curErrorCount", curErrorCount);

            if (curErrorCount >= webClientProperties.getErrorCountToAlarm()) {
                String alarmMsg = "rest client has error";

                // 通过AlarmUtils告警
                AlarmUtils.alarm(alarmId, alarmMsg, "rest", addrs);
            }
        }

        // The map is stored as getErrorCount returned it, and it replaces the previous snapshot
        // only after all alarms are raised.
        lastDumpErrorCount.set(errorCounts);
    }
}
