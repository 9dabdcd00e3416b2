/*
 * Checks three things on the service of MongoTestApp's in-memory server: the audit line written
 * for a MongoTemplate call, the st_-prefixed collections used while a stress marker is on the
 * thread's Trace, and the health plugin's dump and error report. Audit lines are captured by a
 * logback ListAppender that listen() attaches to the auditlog.client logger. awaitLine() polls for
 * them, since they need not be there when the call returns, and unlisten() detaches the appender
 * in finally. The stress test clears the Trace before its checks, so those reads use the undyed
 * collection names.
 */
package com.garnovel.common.mongo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.garnovel.common.envconfig.EnvDyeing;

import de.bwaldvogel.mongo.MongoServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import krpc.rpc.core.HealthStatus;
import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Trace;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.mongodb.UncategorizedMongoDbException;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.BasicQuery;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Job I7 on the service of MongoTestApp: the audit line MongoAuditLogAspect writes for a
 * MongoTemplate call, collection dyeing of a stress call (MongoInstrument for an entity class,
 * the aspect for a named collection), and MongoHealthPlugin's dump and health.
 */
@SpringBootTest(classes = MongoTestApp.class, properties = {
    "git.name=mongo-test", "bpe.enabled=true", "junit.packageName=com.garnovel.common.mongo.app",
    "bpe.db.enabled=false", "bpe.rest.enabled=false", "bpe.webc.enabled=false"})
class MongoAuditDyeingHealthTest {

  // Entity of dyed_orders; under the stress marker its inserts and finds use st_dyed_orders. id is
  // left null on insert, so MongoDB generates the _id.
  @org.springframework.data.mongodb.core.mapping.Document(collection = "dyed_orders")
  static class DyedOrder {
    String id;
    String orderNo;

    DyedOrder(String orderNo) {
      this.orderNo = orderNo;
    }
  }

  /**
   * The interface: a test class naming MongoTemplate in a field or method signature loads it when
   * JUnit scans the class, before the start-up (MongoInstrument) rewrites it.
   */
  @Autowired
  MongoOperations template;

  @Autowired
  MongoHealthPlugin health;

  // Its bound port names the dump and health entries below.
  @Autowired
  MongoServer server;

  @Test
  void aTemplateCallWritesOneAuditLine() throws Exception {
    // Attached before the call so its audit line cannot be missed.
    ListAppender<ILoggingEvent> audit = listen();
    try {
      template.insert(new Document("order_no", "L1"), "audit_orders");
      String line = awaitLine(audit, "MONGO.audit_orders.insert,");
      // Split on a comma and three spaces: field 7 repeats the line's name, field 8 is 0 for this
      // successful call, field 10 holds the arguments joined by ^, and field 12 the collection
      // name.
      String[] fields = line.split(",   ");
      assertThat(fields).hasSize(13);
      assertThat(fields[7]).isEqualTo("MONGO.audit_orders.insert");
      assertThat(fields[8]).isEqualTo("0");
      assertThat(fields[10]).startsWith("objectToSave:{").contains("\"order_no\":\"L1\"")
          .endsWith("^collectionName:audit_orders");
      assertThat(fields[12]).isEqualTo("collectionName:audit_orders");
    } finally {
      unlisten(audit);
    }
  }

  @Test
  void aStressCallUsesTheDyedCollectionAndLogsTheOriginalName() throws Exception {
    // dyeing is process-wide: with environment dyeing off for mongo, the stress marker decides
    assertThat(EnvDyeing.isEnabled("mongo")).isFalse();
    ListAppender<ILoggingEvent> audit = listen();
    // The stress marker st sends the writes below to collections prefixed st_ until the context is
    // cleared.
    Trace.startForServer(RpcMeta.Trace.newBuilder().setStressDyeing("st").build(), "TEST", "dye", 0, 0);
    try {
      // An entity insert takes its collection from the @Document annotation.
      template.insert(new DyedOrder("S1"));
      template.insert(new Document("order_no", "S2"), "named_orders");
      template.insert(new Document("order_no", "S3"), "stock_orders");
      // The find also runs under the marker, so it reads st_dyed_orders and sees only S1.
      assertThat(template.find(new Query(), DyedOrder.class)).extracting(o -> o.orderNo).containsExactly("S1");
    } finally {
      // Cleared before the checks, so getCollection and collectionExists below use the names as
      // given.
      Trace.clearContext();
    }
    try {
      // Each dyed collection holds the one document written to it.
      assertThat(template.getCollection("st_dyed_orders").countDocuments()).isEqualTo(1);
      assertThat(template.getCollection("st_named_orders").countDocuments()).isEqualTo(1);
      assertThat(template.getCollection("st_stock_orders").countDocuments()).isEqualTo(1);
      // The undyed collections were never created.
      assertThat(template.collectionExists("dyed_orders")).isFalse();
      assertThat(template.collectionExists("named_orders")).isFalse();
      // The audit line keeps the undyed name, both in the line's name and in its collectionName
      // field.
      assertThat(awaitLine(audit, "MONGO.dyed_orders.insert,")).contains(",   collectionName:dyed_orders");
      assertThat(awaitLine(audit, "MONGO.named_orders.insert,")).contains(",   collectionName:named_orders");
    } finally {
      unlisten(audit);
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  void healthDumpsTheDatabaseStatsAndReportsErrorsOnce() {
    // a service with Spring Data MongoDB on its classpath but no template: an empty dump
    Map<String, Object> none = new HashMap<>();
    // A context holding only the plugin has no template, so dump adds nothing; try-with-resources
    // closes the context.
    try (AnnotationConfigApplicationContext noTemplate = new AnnotationConfigApplicationContext(MongoHealthPlugin.class)) {
      noTemplate.getBean(MongoHealthPlugin.class).dump(none);
    }
    assertThat(none).isEmpty();

    template.insert(new Document("k", 1), "health_orders");
    // The server rejects the unknown operator, and the health check below reports that failure.
    assertThatThrownBy(() -> template.find(new BasicQuery("{k: {$bogus: 1}}"), Document.class, "health_orders"))
        .isInstanceOf(UncategorizedMongoDbException.class);

    Map<String, Object> dump = new HashMap<>();
    health.dump(dump);
    String address = "127.0.0.1:" + server.getLocalAddress().getPort();
    Map<String, Object> stats = (Map<String, Object>) dump.get("mongo.[" + address + "]");
    assertThat(stats).containsKey(MongoTestApp.DB);
    // The stats report ok as the double 1.0.
    assertThat(((Map<String, Object>) stats.get(MongoTestApp.DB)).get("ok")).isEqualTo(1.0);

    List<HealthStatus> list = new ArrayList<>();
    health.healthCheck(list);
    // A failure is reported under database@host:port; other entries may be in the list, so the
    // test filters for this one.
    Optional<HealthStatus> failed = list.stream().filter(s -> s.addrs.equals(MongoTestApp.DB + "@" + address)).findFirst();
    assertThat(failed).hasValueSatisfying(s -> {
      assertThat(s.ok).isFalse();
      assertThat(s.msg).isEqualTo("mongo has error");
    });

    // the next dump reports only what failed since this one
    health.dump(new HashMap<>());
    list.clear();
    health.healthCheck(list);
    // The dump above reset the record, so no failure is left to report.
    assertThat(list).isEmpty();
  }

  // Logback's ListAppender collects events only after start(), so it is started before it is
  // attached.
  static ListAppender<ILoggingEvent> listen() {
    ListAppender<ILoggingEvent> appender = new ListAppender<>();
    appender.start();
    ((Logger) LoggerFactory.getLogger("auditlog.client")).addAppender(appender);
    return appender;
  }

  // Detaches without stopping the appender; events already collected stay in its list.
  static void unlisten(ListAppender<ILoggingEvent> appender) {
    ((Logger) LoggerFactory.getLogger("auditlog.client")).detachAppender(appender);
  }

  // Returns the first collected message that contains part, polling every 20 ms; after about 5
  // seconds with no match it fails with an AssertionError.
  static String awaitLine(ListAppender<ILoggingEvent> appender, String part) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 5000;
    while (true) {
      // Logback's AppenderBase also locks the appender while appending, so the list is not read
      // while an event is being added.
      synchronized (appender) {
        for (ILoggingEvent e : appender.list) {
          if (e.getFormattedMessage().contains(part)) {
            return e.getFormattedMessage();
          }
        }
      }
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("no audit line with " + part);
      }
      Thread.sleep(20);
    }
  }
}
