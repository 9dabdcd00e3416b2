package com.garnovel.common.mq;

import com.garnovel.common.envconfig.EnvGlobal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;

/**
 * Turns RabbitMQ errors into health alarms. Each health check drains RabbitMqErrorCounter and adds
 * one failed status for every address that had errors since the previous check, all under the same
 * alarm id.
 */
public class RabbitMqHealthDumpPlugin implements HealthPlugin, DumpPlugin {
    /**
     * String concatenation, so a global service id of 123 gives "123006".
     */
    String alarmId = EnvGlobal.globalServiceId + "006";

    @Override
    public void healthCheck(List<HealthStatus> list) {
        HashMap<String, Integer> t = RabbitMqErrorCounter.getErrorCount();
        if (t == null) {
            return;
        }

        // Counts are drained here, so an address is reported again only if new errors arrive
        // before the next check.
        for (Map.Entry<String, Integer> entry : t.entrySet()) {
            String addrs = entry.getKey();
            int count = entry.getValue();

            HealthStatus healthStatus = new HealthStatus(
                    this.alarmId, false,
                    "rabbitmq has error",
                    "rabbitmq", addrs);
            list.add(healthStatus);

        }
    }

    @Override
    public void dump(Map<String, Object> map) {
    }
}
