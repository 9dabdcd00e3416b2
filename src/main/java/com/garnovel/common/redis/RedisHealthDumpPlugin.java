/*
 * Reports Redis error counts and cluster state through the RPC framework's health and dump hooks.
 * Each dump drains RedisErrorCounter, writes the count for each address into the dump map, and
 * raises an alarm for any address at or above errorCountToAlarm. It then keeps that snapshot so
 * healthCheck can turn it into failing HealthStatus entries. It also lists each node's host, port,
 * role and connection state for every RedisTemplate bean backed by a Lettuce cluster client. Both
 * hooks do nothing until the Spring context has been refreshed, because the bean lookup needs the
 * finished context.
 */
package com.garnovel.common.redis;

import com.garnovel.common.envconfig.EnvGlobal;

import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.models.partitions.Partitions;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

public class RedisHealthDumpPlugin implements HealthPlugin, DumpPlugin,
        ApplicationContextAware,
        ApplicationListener<ApplicationEvent> {

    /**
     * Alarm id built from the global service id plus a fixed suffix; both the alarm and the health
     * status use it.
     */
    private String alarmId=EnvGlobal.globalServiceId+"005";
    /**
     * Threshold of errors per dump window, which can be overridden with
     * spring.redis.errorCountToAlarm. With the default 3, an address with 3 errors in one window
     * alarms and an address with 2 does not.
     */
    @Value("${spring.redis.errorCountToAlarm:3}")
    private int errorCountToAlarm=3;

    ApplicationContext ctx;
    AtomicBoolean inited=new AtomicBoolean();
    /**
     * Snapshot from the latest dump, so health checks see the last complete window without
     * draining the counter themselves.
     */
    private AtomicReference<HashMap<String,Integer>> lastDumpErrorCount=new AtomicReference<>();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        ctx=applicationContext;
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        //dump plugin is called only after ApplicationContext is refreshed.
        if (event instanceof ContextRefreshedEvent) {
            //when this flag=true, all spring beans are created.
            inited.set(true);
        }
    }

    @Override
    public void healthCheck(final List<HealthStatus> list) {
        if (!inited.get()) return;

        // Stays null until the first dump has run, so health checks report nothing before then.
        HashMap<String,Integer> t=lastDumpErrorCount.get();
        if (t==null) return;

        for(Map.Entry<String,Integer> entry:t.entrySet()) {
            String addrs=entry.getKey();
            int n=entry.getValue();
            // Uses the same threshold as dump, so an address is unhealthy exactly when the last
            // dump alarmed for it.
            if (n>=errorCountToAlarm) {
                HealthStatus healthStatus=new HealthStatus(alarmId, false,
                        "redis has error", "redis", addrs);
                list.add(healthStatus);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void dump(final Map<String, Object> map) {
        if(!inited.get()) return;

        //report to stdout
        map.put("redis.errorCountToAlarm", errorCountToAlarm);

        //send errors to alarm
        HashMap<String,Integer> t= RedisErrorCounter.getErrorCount();
        // The counts were just drained, so they cover errors since the previous dump. An address
        // with no errors in that window is absent and gives neither a map entry nor an alarm.
        for(Map.Entry<String,Integer> entry:t.entrySet()) {
            String  addrs=entry.getKey();
            int curErrorCount=entry.getValue();

            map.put("redis."+addrs+".curErrorCount", curErrorCount);
            if (curErrorCount>=errorCountToAlarm) {
                String alarmMsg="redis has error";
                AlarmUtils.alarm(alarmId,alarmMsg,"redis",addrs);
            }
        }
        // Published after alarming, so healthCheck sees exactly the counts this dump reported.
        this.lastDumpErrorCount.set(t);

        // This lookup needs ctx to hold the finished context, which is why dump waits for inited.
        Map<String, RedisTemplate> beanMap = ctx.getBeansOfType(RedisTemplate.class);
        for (Map.Entry<String, RedisTemplate> entry : beanMap.entrySet()) {
            String name = entry.getKey();
            RedisTemplate redisTemplate = entry.getValue();
            RedisConnectionFactory connectionFactory = redisTemplate.getConnectionFactory();
            // Non-Lettuce factories, and factories whose client is not a cluster client (getClient
            // returns null), are skipped, so standalone templates add no partitions entry.
            if(!(connectionFactory instanceof LettuceConnectionFactory)) continue;
            LettuceConnectionFactory f = (LettuceConnectionFactory)connectionFactory;
            RedisClusterClient client = RedisInstrument.getClient(f);
            if(client==null) continue;

            dumpPartitions(map, name, client);
        }
    }

    /**
     * Writes one entry per template bean under the key redis.<bean name>.partitions. The value is
     * "empty" when the partitions cannot be read or hold no nodes. Otherwise it lists the nodes
     * joined by '#', for example "hostA:7000,MASTER,connected#hostB:7001,SLAVE,disconnected".
     */
    void dumpPartitions(Map<String, Object> map, String key, RedisClusterClient client) {
        Partitions p = null;
        try {
            // Any exception from getPartitions is reported as "empty" instead of failing the whole
            // dump.
            p = client.getPartitions();
        } catch (Exception e) {
            //ignore
        }
        if (p==null) {
            map.put("redis." + key + ".partitions", "empty");
            return;
        }
        List<RedisClusterNode> nodes = p.getPartitions();
        if (nodes == null || nodes.size() == 0) {
            map.put("redis." + key + ".partitions", "empty");
            return;
        }

        StringBuilder b = new StringBuilder();
        for (RedisClusterNode node : nodes) {
            if (b.length() > 0) b.append("#");
            b.append(node.getUri().getHost()).append(":").append(node.getUri().getPort());
            // A node that names a master is labelled SLAVE; every other node is labelled MASTER.
            b.append(",").append(node.getSlaveOf() != null ? "SLAVE" : "MASTER");
            b.append(",").append(node.isConnected() ? "connected" : "disconnected");
        }
        map.put("redis." + key + ".partitions", b.toString());
    }
}
