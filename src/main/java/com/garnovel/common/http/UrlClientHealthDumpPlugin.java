/*
 * Gives the URL client's error counts to health checks and dumps. dump takes the shared counts,
 * publishing settings and per-address counts and raising an alarm for each address at or above the
 * threshold. It keeps the taken map, and healthCheck reads only that map. So health stays empty
 * until the first dump and then reflects the period before the latest dump.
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

public class UrlClientHealthDumpPlugin implements HealthPlugin,DumpPlugin {
    private String alarmId = EnvGlobal.globalServiceId + "007";
    @Autowired
    private UrlClientProperties urlClientProperties;
    /**
     * Hands the map taken by dump to healthCheck, which may run on another thread.
     */
    private AtomicReference<HashMap<String,Integer>> lastDumpErrorCount = new AtomicReference<>();

    @Override
    public void healthCheck(List<HealthStatus> list) {
        // Null until dump has run once.
        HashMap<String,Integer> t = lastDumpErrorCount.get();
        if (t == null) {
            return;
        }

        for (Map.Entry<String,Integer> entry : t.entrySet()) {
            String addrs = entry.getKey();
            int n = entry.getValue();
            // The threshold counts as reached when equal: a threshold of 5 and 5 errors adds a
            // failing status.
            if (n >= urlClientProperties.getErrorCountToAlarm()) {
                HealthStatus healthStatus = new HealthStatus(alarmId,
                        false,
                        "url client has error",
                        "rest",
                        addrs);
                list.add(healthStatus);
            }
        }
    }

    @Override
    public void dump(Map<String, Object> map) {
        map.put("urlclient.connectTimeout", urlClientProperties.getConnectTimeout());
        map.put("urlclient.readTimeout", urlClientProperties.getReadTimeout());
        map.put("urlclient.errorCountToAlarm", urlClientProperties.getErrorCountToAlarm());
        // This empties the shared counter, so counts are per dump period and are shown only here
        // and in the next health check.
        HashMap<String,Integer> t = UrlClientErrorCounter.getErrorCount();
        for (Map.Entry<String,Integer> entry : t.entrySet()) {
            String addrs = entry.getKey();
            int curErrorCount = entry.getValue();
            // Keys look like "urlclient.a.b:8080.curErrorCount", built from the address key of
            // UrlClient.getTargetAddrs.
            map.put("urlclient." + addrs + ".curErrorCount", curErrorCount);
            if (curErrorCount >= urlClientProperties.getErrorCountToAlarm()) {
                String alarmMsg = "url client has error";
                AlarmUtils.alarm(alarmId, alarmMsg, "rest", addrs);
            }
        }
        lastDumpErrorCount.set(t);
    }
}
