/*
 * Reports HBase errors to the RPC framework's health and dump mechanisms. Each dump call takes the
 * per-address error counts from HbaseErrorCounter.getErrorCount(), writes them into the dump map,
 * raises an alarm for every address at or above the threshold, and keeps that map as a snapshot.
 * healthCheck reads only the kept snapshot, so its results follow the most recent dump and it adds
 * nothing before the first dump has run.
 */
package com.garnovel.common.hbase.auditlog;

import com.garnovel.common.envconfig.EnvGlobal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;

import org.springframework.beans.factory.annotation.Value;

public class HbaseHealthDumpPlugin implements HealthPlugin, DumpPlugin {
    /**
     * The alarm id is the global service id with "015" appended, and both the alarm and the health
     * status use it.
     */
    private String alarmId = EnvGlobal.globalServiceId + "015";

    /**
     * An address counts as failing once its count in a snapshot reaches this value. With the
     * default of 1, a single error is enough.
     */
    @Value("${hbase.errorCountToAlarm:1}")
    private int errorCountToAlarm = 1;

    /**
     * Holds the snapshot from the last dump. The AtomicReference lets healthCheck on another
     * thread see either the previous map or the new one whole. It is null until dump first runs.
     */
    private AtomicReference<HashMap<String, Integer>> lastDumpErrorCount = new AtomicReference<>();

    public HbaseHealthDumpPlugin() {
    }

    public void healthCheck(List<HealthStatus> list) {
        HashMap<String, Integer> errorCounts = lastDumpErrorCount.get();
        if (errorCounts == null) {
            return;
        }
        for (Map.Entry<String, Integer> entry : errorCounts.entrySet()) {
            String addrs = entry.getKey();
            int errorCount = entry.getValue();
            // The test is inclusive: with a threshold of 3, counts of 3 and 4 produce a failed
            // status and 2 does not.
            if (errorCount >= errorCountToAlarm) {
                HealthStatus healthStatus = new HealthStatus(alarmId, false, "hbase has error", "hbase", addrs);
                list.add(healthStatus);
            }
        }
    }

    public void dump(Map<String, Object> map) {
        map.put("hbase.errorCountToAlarm", errorCountToAlarm);
        HashMap<String, Integer> errorCounts = HbaseErrorCounter.getErrorCount();
        for (Map.Entry<String, Integer> entry : errorCounts.entrySet()) {
            String addrs = entry.getKey();
            int curErrorCount = entry.getValue();
            map.put("hbase." + addrs + ".curErrorCount", curErrorCount);
            if (curErrorCount >= errorCountToAlarm) {
                String alarmMsg = "hbase has error";
                AlarmUtils.alarm(alarmId, alarmMsg, "hbase", addrs);
            }
        }
        // The snapshot is stored after the loop, so health checks report the same counts that were
        // just dumped and alarmed.
        lastDumpErrorCount.set(errorCounts);
    }
}
