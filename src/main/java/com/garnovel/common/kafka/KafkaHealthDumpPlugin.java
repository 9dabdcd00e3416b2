/*
 * Turns Kafka error counts into health statuses. Each healthCheck drains KafkaErrorCounter and
 * adds one failed HealthStatus per address that had errors since the previous check. dump
 * contributes nothing.
 */
package com.garnovel.common.kafka;

import com.garnovel.common.envconfig.EnvGlobal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;

public class KafkaHealthDumpPlugin implements HealthPlugin, DumpPlugin {
	/**
	 * The alarm id is the global service id with a fixed suffix appended.
	 */
	String alarmId = EnvGlobal.globalServiceId + "008";

	@Override
	public void healthCheck(List<HealthStatus> list) {
		// Draining resets the counts, so an address shows up again only if new errors occur.
		HashMap<String, Integer> t = KafkaErrorCounter.getErrorCount();
		if (t == null)
			return;
		for(Map.Entry<String, Integer> entry: t.entrySet()) {
			String addrs = entry.getKey();
			int n = entry.getValue();
			HealthStatus healthStatus = new HealthStatus(alarmId, false,
				"kafka has error", "kafka", addrs);
			list.add(healthStatus);
		}
	}

	@Override
	public void dump(Map<String, Object> map) {

	}
}
