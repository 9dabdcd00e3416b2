/*
 * Builds a Lettuce cluster connection factory from three seed nodes and checks it against a live
 * three-master cluster. Writes must spread over all three masters. RedisHealthDumpPlugin must
 * report the partitions and the error counts. The health test feeds errors through
 * RedisErrorCounter's thread-local template, then alternates dump and healthCheck, because the
 * reported state changes at each dump.
 */
package com.garnovel.common.redis;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import krpc.rpc.core.HealthStatus;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisClusterConnection;
import org.springframework.data.redis.connection.RedisClusterNode;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * I5 on the three-node cluster at 127.0.0.1:7001-7003 (README, "Servers the tests need"): the
 * connection factory LettuceConnectionFactoryCreator builds, and RedisHealthDumpPlugin, declared
 * here as a service declares it.
 */
@SpringBootTest(classes = RedisClusterTest.App.class)
class RedisClusterTest {

  static final List<String> NODES = List.of("127.0.0.1:7001", "127.0.0.1:7002", "127.0.0.1:7003");

  @SpringBootConfiguration
  @EnableAutoConfiguration(excludeName = {
      "org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration",
      "org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration"})
  static class App {
    /** Spring Boot's StringRedisTemplate is built on this factory. */
    @Bean
    RedisConnectionFactory redisConnectionFactory() {
      LettucePropertiesWithRefresh cfg = new LettucePropertiesWithRefresh();
      cfg.setCluster(new RedisProperties.Cluster());
      cfg.getCluster().setNodes(NODES);
      // Only the node list is set; every other setting keeps the default of
      // LettucePropertiesWithRefresh.
      return LettuceConnectionFactoryCreator.buildConnectionFactory(cfg);
    }

    @Bean
    RedisHealthDumpPlugin redisHealthDumpPlugin() {
      return new RedisHealthDumpPlugin();
    }
  }

  @Autowired
  StringRedisTemplate redis;

  @Autowired
  RedisHealthDumpPlugin plugin;

  @Test
  void i5_clusterFactoryReachesEveryMaster() {
    // A random prefix keeps this run's keys apart. The 30 keys under it hash to different slots,
    // and the test expects each of the three masters to hold at least one.
    String k = "t" + UUID.randomUUID().toString().substring(0, 8) + "_";
    for (int i = 0; i < 30; i++) {
      redis.opsForValue().set(k + i, "v" + i);
    }
    for (int i = 0; i < 30; i++) {
      assertThat(redis.opsForValue().get(k + i)).isEqualTo("v" + i);
    }
    // Listing nodes and scanning keys on one node needs the raw cluster connection, which is
    // closed in finally.
    RedisClusterConnection cluster = redis.getRequiredConnectionFactory().getClusterConnection();
    try {
      List<RedisClusterNode> masters = new ArrayList<>();
      cluster.clusterGetNodes().forEach(n -> {
        if (n.isMaster()) {
          masters.add(n);
        }
      });
      assertThat(masters).hasSize(3)
          .allSatisfy(n -> assertThat(cluster.keys(n, (k + "*").getBytes())).isNotEmpty());
    } finally {
      cluster.close();
    }
  }

  @Test
  void i5_healthDumpShowsThePartitionsAndAlarmsOnErrors() {
    Map<String, Object> dump = new HashMap<>();
    plugin.dump(dump);
    assertThat(dump).containsEntry("redis.errorCountToAlarm", 3);
    // The partitions value joins one "host:port,role,state" entry per node with '#'; all three
    // entries must be connected masters.
    assertThat(Arrays.asList(((String) dump.get("redis.stringRedisTemplate.partitions")).split("#")))
        .containsExactlyInAnyOrder(NODES.stream().map(n -> n + ",MASTER,connected").toArray(String[]::new));

    // three errors on the cluster's template: alarmed by the next dump, unhealthy until the one after
    RedisErrorCounter.currrentTemplate.set(redis);
    // The counter reads its template from a thread-local. It is set only around these three calls
    // and removed in finally, so it does not stay on this thread for later work.
    try {
      for (int i = 0; i < 3; i++) {
        RedisErrorCounter.addErrorCount();
      }
    } finally {
      RedisErrorCounter.currrentTemplate.remove();
    }
    String addrs = String.join("#", NODES);
    dump.clear();
    plugin.dump(dump);
    // Error counts are keyed by the cluster's node addresses joined with '#', the same string the
    // health status carries in addrs.
    assertThat(dump).containsEntry("redis." + addrs + ".curErrorCount", 3);
    List<HealthStatus> health = new ArrayList<>();
    plugin.healthCheck(health);
    assertThat(health).singleElement().satisfies(s -> {
      assertThat(s.ok).isFalse();
      assertThat(s.addrs).isEqualTo(addrs);
    });

    // This dump sees no new errors, and after it healthCheck adds nothing.
    plugin.dump(dump);
    health.clear();
    plugin.healthCheck(health);
    assertThat(health).isEmpty();
  }
}
