/*
 * Reports REST client errors to the RPC framework's health and dump mechanisms. Each dump writes
 * the client settings from HttpClientProperties into the dump map. It then takes the per-address
 * error counts gathered since the previous dump from HttpErrorCounter, records each one, raises an
 * alarm for those at or above the configured threshold, and keeps the map as a snapshot.
 * healthCheck adds a failed status for each over-threshold address in that snapshot, so it adds
 * nothing before the first dump.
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

public class HttpHealthDumpPlugin implements HealthPlugin, DumpPlugin {
    /**
     * The alarm id is the global service id followed by "007".
     */
    private String alarmId = EnvGlobal.globalServiceId + "007";

    @Autowired
    private HttpClientProperties httpClientProperties;

    /**
     * The AtomicReference lets a health check on another thread see the snapshot written by dump
     * as a whole map.
     */
    private AtomicReference<HashMap<String, Integer>> lastDumpErrorCount = new AtomicReference<>();

    public HttpHealthDumpPlugin() {
    }

    public void healthCheck(List<HealthStatus> list) {
        HashMap<String, Integer> errorCounts = lastDumpErrorCount.get();
        if (errorCounts == null) {
            return;
        }
        for (Map.Entry<String, Integer> entry : errorCounts.entrySet()) {
            String addrs = entry.getKey();
            int errorCount = entry.getValue();
            // The threshold is inclusive: with errorCountToAlarm set to 5, an address with 5
            // errors in the last snapshot is reported unhealthy.
            if (errorCount >= httpClientProperties.getErrorCountToAlarm()) {
                HealthStatus healthStatus = new HealthStatus(alarmId, false, "rest client has error", "rest", addrs);
                list.add(healthStatus);
            }
        }
    }

    public void dump(Map<String, Object> map) {
        map.put("resttemplate.connectTimeout", httpClientProperties.getConnectTimeout());
        map.put("resttemplate.readTimeout", httpClientProperties.getReadTimeout());
        map.put("resttemplate.usePool", httpClientProperties.isUsePool());
        map.put("resttemplate.maxTotalConnect", httpClientProperties.getMaxTotalConnect());
        map.put("resttemplate.maxConnectPerRoute", httpClientProperties.getMaxConnectPerRoute());
        map.put("resttemplate.errorCountToAlarm", httpClientProperties.getErrorCountToAlarm());
        HashMap<String, Integer> errorCounts = HttpErrorCounter.getErrorCount();
        for (Map.Entry<String, Integer> entry : errorCounts.entrySet()) {
            String addrs = entry.getKey();
            int curErrorCount = entry.getValue();
            // The key embeds the address unchanged, for example
            // "resttemplate.<addr>.curErrorCount".
            map.put("resttemplate." + addrs + ".curErrorCount", curErrorCount);
            if (curErrorCount >= httpClientProperties.getErrorCountToAlarm()) {
                String alarmMsg = "rest client has error";
                AlarmUtils.alarm(alarmId, alarmMsg, "rest", addrs);
            }
        }
        // getErrorCount resets the counter, so this snapshot is the only remaining record of the
        // interval's counts. Health checks reuse it until the next dump replaces it.
        lastDumpErrorCount.set(errorCounts);
    }
}
