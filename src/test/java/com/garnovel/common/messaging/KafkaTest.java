/*
 * Tests Kafka sends and receipt on an embedded broker that accepts records of at most 1 KB.
 * Records go out through the BPE engine's "kafka.sendstring" flow or straight through
 * KafkaOperations. MessagingApp's @KafkaListener records each body along with the trace it ran
 * under, and AuditLines gathers both the client and the server audit lines. Payloads are made
 * unique so that waits on the shared topic match only the current test's records. The tests cover
 * the layout of both audit lines, stress markers carried in headers, TestMockPlugin answers, and
 * an oversized record that fails, is resent and marks the health check down.
 */
package com.garnovel.common.messaging;

import static com.garnovel.common.messaging.MessagingApp.TOPIC;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garnovel.common.bpe.BpeEngine;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.kafka.KafkaHealthDumpPlugin;
import com.garnovel.common.messaging.MessagingApp.AuditLines;
import com.garnovel.common.messaging.MessagingApp.Got;
import com.garnovel.common.messaging.MessagingApp.Received;
import com.garnovel.common.messaging.MessagingApp.TestMockPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import krpc.rpc.core.HealthStatus;
import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Trace;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.core.KafkaOperations;
import org.springframework.kafka.test.context.EmbeddedKafka;

/**
 * D7 and I8 on spring-kafka-test's embedded broker: "kafka.sendstring" through the BPE engine
 * received by a @KafkaListener, the audit line of each side, the stress markers carried in the
 * record's headers, a mocked send, and a failed send counted for the health check.
 */
// the broker refuses a record larger than 1 KB: the send fails through its future
@EmbeddedKafka(topics = TOPIC, partitions = 1, brokerProperties = "message.max.bytes=1024")
@SpringBootTest(classes = MessagingApp.class, properties = {
    "git.name=kafka-test", "bpe.enabled=true", "junit.packageName=com.garnovel.common.messaging",
    "bpe.db.enabled=false", "bpe.rest.enabled=false", "bpe.webc.enabled=false",
    "spring.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}",
    "spring.kafka.consumer.auto-offset-reset=earliest"})
class KafkaTest {

  @Autowired
  BpeEngine engine;

  @Autowired
  Received received;

  @Autowired
  TestMockPlugin mocks;

  @Autowired
  KafkaHealthDumpPlugin health;

  @SuppressWarnings("rawtypes")
  @Autowired
  KafkaOperations kafka;

  // The embedded broker list, which the health check reports as its addresses.
  @Value("${spring.embedded.kafka.brokers}")
  String brokers;

  // Appends 8 characters of a random UUID, e.g. "hello-1a2b3c4d".
  static String unique(String s) {
    return s + "-" + UUID.randomUUID().toString().substring(0, 8);
  }

  // The arguments alternate name and value. An odd count fails at kv[i + 1] with
  // ArrayIndexOutOfBoundsException, and a name that is not a String fails the cast.
  FlowRes call(String name, Object... kv) {
    FlowReq req = new FlowReq();
    for (int i = 0; i < kv.length; i += 2) {
      req.append((String) kv[i], kv[i + 1]);
    }
    return engine.receiveMessage(name, req);
  }

  @Test
  void d7_pluginSendIsReceivedAndBothSidesWriteAnAuditLine() throws Exception {
    String text = unique("hello");
    try (AuditLines audit = new AuditLines()) {
      // The flow returns retCode 0 once the send succeeds.
      assertThat(call("kafka.sendstring", "topic", TOPIC, "key", "k1", "data", text).retCode()).isZero();
      assertThat(Received.await(received.kafka(), text).source).isEqualTo(TOPIC);

      String[] sent = audit.await("KAFKA.send,", text).split(",   ");
      assertThat(sent).hasSize(13);
      assertThat(sent[1]).isEqualTo("0.0.0.0:0:0");
      // Fields 5, 6 and 8 are joined with "/". A service id of 3 gives "3008/1/0".
      assertThat(sent[5] + "/" + sent[6] + "/" + sent[8]).isEqualTo((EnvGlobal.globalServiceId * 1000 + 8) + "/1/0");
      assertThat(sent[10]).isEqualTo("data:" + text);
      // The topic has one partition, so the reply is always partition 0; the offset varies.
      assertThat(sent[11]).startsWith("partition:0^offset:");
      assertThat(sent[12]).isEqualTo("topic:" + TOPIC);

      // The listener side writes a KAFKASERVER.<topic> line with its own code (+21, so 3021 for id
      // 3).
      String[] got = audit.await("KAFKASERVER." + TOPIC + ",", text).split(",   ");
      assertThat(got[5]).isEqualTo((EnvGlobal.globalServiceId * 1000 + 21) + "");
      assertThat(got[8]).isEqualTo("0");
      assertThat(got[12]).startsWith("topic:" + TOPIC + "^partition:0^offset:");
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  void i8_stressMarkersTravelInTheHeaders() throws Exception {
    String text = unique("stress");
    try (AuditLines audit = new AuditLines()) {
      // Starts a server trace carrying the three stress markers on this thread. The finally block
      // clears it so that later tests on the thread do not inherit it.
      Trace.startForServer(RpcMeta.Trace.newBuilder().setStressDyeing("st").setAtpId("atp9").setMockSource("ms").build(),
          "TEST", "stress", 0, 0);
      try {
        kafka.send(TOPIC, text).get(10, TimeUnit.SECONDS);
      } finally {
        Trace.clearContext();
      }
      // The listener runs on the container's thread, so the markers it read must have travelled in
      // the record's headers.
      Got got = Received.await(received.kafka(), text);
      assertThat(List.of(got.stressDyeing, got.atpId, got.mockSource)).containsExactly("st", "atp9", "ms");
      assertThat(got.traceId).startsWith("stressatp#");
      assertThat(audit.await("KAFKA.send,", text)).contains("stressDyeing:st", "mockSource:ms", "atpId:atp9");
      assertThat(audit.await("KAFKASERVER.", text)).contains(",   stressatp#", "stressDyeing:st", "atpId:atp9");
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  void i8_aMockedSendIsAnsweredByTheMockPlugin() throws Exception {
    // Queues two answers for "kafka.send", each used once: an empty answer for the first send and
    // a thrown exception for the second.
    mocks.add("kafka.send", Map.of(), Map.of("throw", "refused"));
    try (AuditLines audit = new AuditLines()) {
      kafka.send(TOPIC, "mocked-1").get(10, TimeUnit.SECONDS);
      // The first send is answered by the plugin, so its line names mock_conn instead of the
      // broker.
      assertThat(audit.await("KAFKA.send,", "mocked-1")).contains("mock_conn:0:0,   ");

      // The mocked exception is thrown by send() itself, before any future is returned.
      assertThatThrownBy(() -> kafka.send(TOPIC, "mocked-2")).hasMessage("mock exception: refused");
      assertThat(audit.await("KAFKA.send,", "mocked-2")).contains("mock_conn:0:0,   ", ",   -620,   ", "exception:mock exception: refused");
      // With no answers left this send reaches the broker. The mocked bodies must not appear
      // before it, which shows they were never sent to the topic.
      kafka.send(TOPIC, "after-mocks").get(10, TimeUnit.SECONDS);
      assertThat(Received.until(received.kafka(), "after-mocks")).doesNotContain("mocked-1", "mocked-2");
    }
  }

  @Test
  void d7_i8_aFailedSendIsReportedRetriedAndCountedForTheHealthCheck() throws Exception {
    try (AuditLines audit = new AuditLines()) {
      // About 2010 characters, well over the broker's 1024-byte limit.
      String big = "too large " + "x".repeat(2000);
      // The failure reported through the future comes back as the flow's -620.
      assertThat(call("kafka.sendstring", "topic", TOPIC, "data", big).retCode()).isEqualTo(-620);
      assertThat(audit.await("KAFKA.send,", "too large")).contains(",   -620,   ", "exception:");
      // the Retrier sends it again (and fails again: the record stays too large)
      assertThat(audit.await("KAFKA.send,", "too large", "isRetry:1")).contains(",   -620,   ");

      List<HealthStatus> list = new ArrayList<>();
      // After the failure the single Kafka status is down, and its addresses are the broker list.
      health.healthCheck(list);
      assertThat(list).hasSize(1).first().satisfies(s -> {
        assertThat(s.ok).isFalse();
        assertThat(s.msg).isEqualTo("kafka has error");
        assertThat(s.addrs).isEqualTo(brokers);
      });
    }
  }
}
