/*
 * Tests the HBase "hbase.*" flow operations, the audit lines of HbaseTemplate calls, and the
 * health plugin, in a Spring Boot service. start() brings up the mini cluster and creates the
 * tables before the context is built. zookeeperPort registers a supplier that hands the cluster's
 * ZooKeeper port to the context. call() turns key/value pairs into a FlowReq for BpeEngine, and
 * values() and rowKeys() unpack its answers. listen() attaches a logback ListAppender to the
 * "auditlog.client" logger, and awaitLine() polls that appender until a matching line arrives.
 */
package com.garnovel.common.hbase;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.garnovel.common.bpe.BpeEngine;
import com.garnovel.common.bpe.FlowMap;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.hbase.auditlog.HbaseHealthDumpPlugin;
import com.garnovel.common.hbase.template.HbaseSystemException;
import com.garnovel.common.hbase.template.HbaseTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import krpc.rpc.core.HealthStatus;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Jobs D6 and I6 on a service pointed at the HBase mini cluster by apache.hbase.zookeeper.*: the
 * "hbase.*" operations through the BPE engine, the audit line of a HbaseTemplate call (named after
 * its table) and HbaseHealthDumpPlugin after a failed call. Tables "plg" and "aud" have the
 * families d (the plugin's default) and x.
 */
@SpringBootTest(classes = HbasePluginTest.App.class, properties = {
    "git.name=hbase-test", "bpe.enabled=true", "junit.packageName=com.garnovel.common.hbase",
    "bpe.db.enabled=false", "bpe.rest.enabled=false", "bpe.webc.enabled=false",
    "apache.hbase.zookeeper.quorum=127.0.0.1", "apache.hbase.client.retries.number=2"})
@Timeout(120)
class HbasePluginTest {

  // The Mongo auto-configurations are left out together with the "mb" bean below.
  @SpringBootConfiguration
  @EnableAutoConfiguration(excludeName = {
      "org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration",
      "org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration"})
  static class App {
    /** No MongoDB here: a bean named "mb" keeps BPE's Mongo plugin out. */
    @Bean
    Object mb() {
      return new Object();
    }
  }

  // Static, because the @BeforeAll and @AfterAll methods and the property supplier all use it.
  static HBaseTestingUtility cluster;

  @BeforeAll
  static void start() throws Exception {
    cluster = HbaseMiniCluster.start();
    // Only the returned Table handle is closed; the table stays.
    cluster.createTable(TableName.valueOf("plg"), new String[] {"d", "x"}).close();
    cluster.createTable(TableName.valueOf("aud"), new String[] {"d", "x"}).close();
  }

  @AfterAll
  static void stop() throws Exception {
    HbaseMiniCluster.stop(cluster);
  }

  @DynamicPropertySource
  static void zookeeperPort(DynamicPropertyRegistry registry) {
    // The supplier is read when the context resolves the property, after start() has set cluster.
    registry.add("apache.hbase.zookeeper.property.clientPort", () -> HbaseMiniCluster.zkPort(cluster));
  }

  @Autowired
  BpeEngine engine;

  @Autowired
  HbaseTemplate template;

  @Autowired
  HbaseHealthDumpPlugin health;

  @Test
  void putGetScanAndDeleteThroughThePlugin() {
    // "a" has no family and goes to d, while "x:b" and "x:c" go to family x.
    assertThat(call("hbase.put", "tableName", "plg", "rowKey", "p1",
        "values", Map.of("a", "1", "x:b", "2", "x:c", "3")).retCode()).isZero();
    // a name without a family is in the default family d; "x:*" is the whole family
    assertThat(values(call("hbase.get", "tableName", "plg", "rowKey", "p1", "names", List.of("a"))))
        .isEqualTo(Map.of("d:a", "1"));
    assertThat(values(call("hbase.get", "tableName", "plg", "rowKey", "p1", "names", List.of("x:*"))))
        .isEqualTo(Map.of("x:b", "2", "x:c", "3"));
    assertThat(values(call("hbase.get", "tableName", "plg", "rowKey", "p1", "names", List.of("x:c", "a"))))
        .isEqualTo(Map.of("d:a", "1", "x:c", "3"));
    // Without names the whole row comes back: d:a, x:b and x:c.
    assertThat(values(call("hbase.get", "tableName", "plg", "rowKey", "p1"))).hasSize(3);

    for (int i = 2; i <= 5; i++) {
      // Rows p2 to p5 sort after p1 and serve the scans below.
      call("hbase.put", "tableName", "plg", "rowKey", "p" + i, "values", Map.of("a", "a" + i, "x:b", "b" + i));
    }
    // start and end rows are both included; maxRows cuts the rows
    assertThat(rowKeys(call("hbase.scan", "tableName", "plg", "startRowKey", "p2", "endRowKey", "p4")))
        .containsExactly("p2", "p3", "p4");
    assertThat(rowKeys(call("hbase.scan", "tableName", "plg", "startRowKey", "p2", "endRowKey", "p4", "maxRows", 2)))
        .containsExactly("p2", "p3");
    // Without an end row the scan runs to the end of the table, here p4 and p5, and names keeps
    // only d:a.
    FlowRes columns = call("hbase.scan", "tableName", "plg", "startRowKey", "p4", "names", List.of("a"));
    assertThat(columns.data().nlm("rows")).extracting(r -> r.s("rowKey") + "=" + r.m("values").getValues())
        .containsExactly("p4={d:a=a4}", "p5={d:a=a5}");

    assertThat(call("hbase.delete", "tableName", "plg", "rowKey", "p1").retCode()).isZero();
    assertThat(values(call("hbase.get", "tableName", "plg", "rowKey", "p1"))).isEmpty();
    // An empty table name and a put without values both give retCode -832.
    assertThat(call("hbase.get", "tableName", "", "rowKey", "p1").retCode()).isEqualTo(-832);
    assertThat(call("hbase.put", "tableName", "plg", "rowKey", "p1").retCode()).isEqualTo(-832);
  }

  @Test
  void aTemplateCallWritesOneAuditLineNamedAfterItsTable() throws Exception {
    ListAppender<ILoggingEvent> audit = listen();
    try {
      template.put("aud", "r1", "d", "a", "1");
      // Fields are separated by a comma and three spaces. The limit -1 keeps trailing empty
      // fields, so the count is always 13. Field 7 is the action, field 8 the result code and
      // field 10 the parameters joined by "^".
      String[] fields = awaitLine(audit, "HBASE.aud.put,").split(",   ", -1);
      assertThat(fields).hasSize(13);
      assertThat(fields[7]).isEqualTo("HBASE.aud.put");
      assertThat(fields[8]).isEqualTo("0");
      assertThat(fields[10]).isEqualTo("tablename:aud^rowName:r1^familyName:d^qualifier:a^value:1");

      // the plugin's calls go through the same template
      call("hbase.get", "tableName", "aud", "rowKey", "r1");
      // The get's cells appear in the line as a JSON result.
      assertThat(awaitLine(audit, "HBASE.aud.get,")).contains(",   result:{\"d:a\":\"1\"},   ");

      // batchPut matches one pointcut only: one line
      template.batchPut("aud", "r2", "d", Map.of("a", Bytes.toBytes("2")));
      awaitLine(audit, "HBASE.aud.batchput,");
      // Waiting for this later line gives a second batchput line, if one were written, time to
      // arrive before the count.
      template.put("aud", "r3", "d", "a", "3");
      awaitLine(audit, "tablename:aud^rowName:r3");
      assertThat(lines(audit, "HBASE.aud.batchput,")).hasSize(1);
      // Every line is named after its table.
      assertThat(lines(audit, "unknown_table")).isEmpty();
    } finally {
      unlisten(audit);
    }
  }

  @Test
  void healthReportsTheQuorumAfterAFailedCallUntilTheNextDump() throws Exception {
    ListAppender<ILoggingEvent> audit = listen();
    try {
      assertThatThrownBy(() -> template.get("no_such_table", "r", (r, n) -> r))
          .isInstanceOf(HbaseSystemException.class);
      String[] fields = awaitLine(audit, "HBASE.no_such_table.get,").split(",   ", -1);
      // A failed call logs a non-zero code, and field 11 holds the exception text.
      assertThat(fields[8]).isNotEqualTo("0");
      assertThat(fields[11]).startsWith("exception:").contains("no_such_table");
    } finally {
      unlisten(audit);
    }

    Map<String, Object> dump = new HashMap<>();
    health.dump(dump);
    // The error count is keyed by the quorum address.
    assertThat(dump).containsEntry("hbase.127.0.0.1.curErrorCount", 1).containsEntry("hbase.errorCountToAlarm", 1);
    List<HealthStatus> list = new ArrayList<>();
    health.healthCheck(list);
    assertThat(list).singleElement().satisfies(s -> {
      assertThat(s.ok).isFalse();
      assertThat(s.msg).isEqualTo("hbase has error");
      assertThat(s.type).isEqualTo("hbase");
      assertThat(s.addrs).isEqualTo("127.0.0.1");
    });

    // the next dump reports only what failed since this one
    health.dump(new HashMap<>());
    list.clear();
    health.healthCheck(list);
    assertThat(list).isEmpty();
  }

  // kv alternates String names and values; an odd length throws ArrayIndexOutOfBoundsException.
  FlowRes call(String name, Object... kv) {
    FlowReq req = new FlowReq();
    for (int i = 0; i < kv.length; i += 2) {
      req.append((String) kv[i], kv[i + 1]);
    }
    return engine.receiveMessage(name, req);
  }

  static Map<String, Object> values(FlowRes res) {
    // The response data goes into the failure message, so a non-zero retCode shows what came back.
    assertThat(res.retCode()).as("retCode of %s", res.data().values()).isZero();
    FlowMap values = res.data().m("values");
    // A row with no cells has no "values" entry, which comes back as an empty map.
    return values == null ? Map.of() : values.getValues();
  }

  static List<String> rowKeys(FlowRes res) {
    assertThat(res.retCode()).as("retCode of %s", res.data().values()).isZero();
    return res.data().nlm("rows").stream().map(r -> r.s("rowKey")).collect(Collectors.toList());
  }

  static ListAppender<ILoggingEvent> listen() {
    ListAppender<ILoggingEvent> appender = new ListAppender<>();
    // A logback appender that is not started drops the events it gets.
    appender.start();
    ((Logger) LoggerFactory.getLogger("auditlog.client")).addAppender(appender);
    return appender;
  }

  static void unlisten(ListAppender<ILoggingEvent> appender) {
    ((Logger) LoggerFactory.getLogger("auditlog.client")).detachAppender(appender);
  }

  static List<String> lines(ListAppender<ILoggingEvent> appender, String part) {
    // Logback's AppenderBase appends while holding the appender's lock, so taking it here keeps
    // the list still while it is streamed.
    synchronized (appender) {
      return appender.list.stream().map(ILoggingEvent::getFormattedMessage).filter(m -> m.contains(part))
          .collect(Collectors.toList());
    }
  }

  // Audit lines can arrive after the call returns, so this polls every 20 ms for up to 5 seconds.
  // It returns the first match.
  static String awaitLine(ListAppender<ILoggingEvent> appender, String part) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 5000;
    while (true) {
      List<String> found = lines(appender, part);
      if (!found.isEmpty()) {
        return found.get(0);
      }
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("no audit line with " + part);
      }
      Thread.sleep(20);
    }
  }
}
