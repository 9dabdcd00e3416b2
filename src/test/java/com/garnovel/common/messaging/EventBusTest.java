/*
 * Publishes events through the event bus to the embedded Kafka topic and to this run's RabbitMQ
 * queue. It then waits for MessagingApp's listeners to receive them and for each send's client
 * audit line. Each event carries a random order number, so every wait matches only this test's
 * messages on the shared topic and queue. The retry test queues one failing mock answer per send
 * name, so only the first send fails and the Retrier's later send gets through.
 */
package com.garnovel.common.messaging;

import static com.garnovel.common.messaging.MessagingApp.QUEUE;
import static com.garnovel.common.messaging.MessagingApp.TOPIC;
import static org.assertj.core.api.Assertions.assertThat;

import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.eventbus.EventBus;
import com.garnovel.common.eventbus.EventBusUtils;
import com.garnovel.common.eventbus.EventTarget;
import com.garnovel.common.eventbus.NewEvent;
import com.garnovel.common.messaging.MessagingApp.AuditLines;
import com.garnovel.common.messaging.MessagingApp.Got;
import com.garnovel.common.messaging.MessagingApp.Received;
import com.garnovel.common.messaging.MessagingApp.TestMockPlugin;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.test.context.EmbeddedKafka;

/**
 * I10: EventBus.publish to a Kafka target (embedded broker) and a RabbitMQ target (the local
 * rabbitmq-server), each received by the service's listener; a publish whose first send fails
 * (the mock plugin refuses it) is sent again by the Retrier; EventBusUtils.parseEventCode.
 */
@EmbeddedKafka(topics = TOPIC, partitions = 1)
@SpringBootTest(classes = MessagingApp.class, properties = {
    "git.name=eventbus-test", "eventbus.enabled=true", "eventbus.retry.waitSeconds=1",
    "spring.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}",
    "spring.kafka.consumer.auto-offset-reset=earliest",
    "spring.rabbitmq.host=127.0.0.1", "spring.rabbitmq.port=5672"})
class EventBusTest {

  // The event sent in these tests. Its eventCode names the audit line
  // ("KAFKA.sendbyeventbus.<code>"), and its orderNo lands in the body, where the waits look for
  // it.
  public static class OrderPaid extends NewEvent {
    public String orderNo;

    OrderPaid(String eventCode, String orderNo) {
      this.eventCode = eventCode;
      this.orderNo = orderNo;
    }
  }

  @Autowired
  EventBus eventBus;

  @Autowired
  Received received;

  @Autowired
  TestMockPlugin mocks;

  // "o" followed by the first 8 characters of a random UUID, e.g. "o1a2b3c4d".
  static String orderNo() {
    return "o" + UUID.randomUUID().toString().substring(0, 8);
  }

  @Test
  void publishToAKafkaAndARabbitMqTarget() throws Exception {
    String k = orderNo();
    String r = orderNo();
    try (AuditLines audit = new AuditLines()) {
      eventBus.publish(new OrderPaid("1001", k), EventTarget.newKafkaTarget(TOPIC, "key1"));
      eventBus.publish(new OrderPaid("1002", r), EventTarget.newRabbitMqTarget(QUEUE));

      Got kafka = Received.await(received.kafka(), k);
      // The serialized body carries the eventCode, and seq is written as a string.
      assertThat(kafka.body).contains("\"eventCode\":\"1001\"", "\"seq\":\"");
      // The expected fields are a code derived from EnvGlobal.globalServiceId, the event code, the
      // message name and result 0. A service id of 3 gives 3008.
      assertThat(audit.await("KAFKA.sendbyeventbus.1001,", k)).contains(",   " + (EnvGlobal.globalServiceId * 1000 + 8) + ",   1001,   KAFKA.sendbyeventbus.1001,   0,   ");

      Got rabbit = Received.await(received.rabbit(), r);
      assertThat(rabbit.body).contains("\"eventCode\":\"1002\"");
      // The RabbitMQ line uses +6 (3006 for id 3). A target with only a queue is logged as
      // defaultExchange with the queue as routing key.
      assertThat(audit.await("RABBITMQ.sendbyeventbus.1002,", r)).contains(",   " + (EnvGlobal.globalServiceId * 1000 + 6) + ",   1002,   RABBITMQ.sendbyeventbus.1002,   0,   ",
          "exchange:defaultExchange^routingKey:" + QUEUE);
    }
  }

  @Test
  void aFailedPublishIsSentAgainByTheRetrier() throws Exception {
    String k = orderNo();
    String r = orderNo();
    // Mock names are lower case. Each add queues one answer that is used once, so only the first
    // send of each event throws.
    mocks.add("kafka.sendbyeventbus.2001", Map.of("throw", "broker refused"));
    mocks.add("rabbitmq.sendbyeventbus.2002", Map.of("throw", "broker refused"));
    try (AuditLines audit = new AuditLines()) {
      // Start time, used to check that the resend waited.
      long t0 = System.currentTimeMillis();
      eventBus.publish(new OrderPaid("2001", k), EventTarget.newKafkaTarget(TOPIC));
      eventBus.publish(new OrderPaid("2002", r), EventTarget.newRabbitMqTarget(QUEUE));

      assertThat(audit.await("KAFKA.sendbyeventbus.2001,", k)).contains("exception:mock exception: broker refused");
      assertThat(audit.await("RABBITMQ.sendbyeventbus.2002,", r)).contains("exception:mock exception: broker refused");

      // Receiving the event proves the resend reached the broker.
      Received.await(received.kafka(), k);
      Received.await(received.rabbit(), r);
      // eventbus.retry.waitSeconds=1 makes the Retrier wait about a second. 900 ms leaves room for
      // timing slack.
      assertThat(System.currentTimeMillis() - t0).isGreaterThanOrEqualTo(900);
      // The resend's line is the one with result field 0, and it carries isRetry:1.
      assertThat(audit.await("KAFKA.sendbyeventbus.2001,", k, ",   0,   ")).contains("isRetry:1");
      assertThat(audit.await("RABBITMQ.sendbyeventbus.2002,", r, ",   0,   ")).contains("isRetry:1");
    }
  }

  @Test
  void parseEventCodeFindsTheCodeInTheEventText() {
    assertThat(EventBusUtils.parseEventCode("{\"eventCode\":\"A1\",\"seq\":\"3\"}")).isEqualTo("A1");
    // A numeric code without quotes and extra spaces around the colon are both accepted; the code
    // is returned as text.
    assertThat(EventBusUtils.parseEventCode("{\"seq\":\"3\",\"eventCode\": 12}")).isEqualTo("12");
    assertThat(EventBusUtils.parseEventCode("{\"eventCode\" : \"B2\" }")).isEqualTo("B2");
    // A text without eventCode, or an object that is not text, gives "0".
    assertThat(EventBusUtils.parseEventCode("{\"seq\":\"3\"}")).isEqualTo("0");
    assertThat(EventBusUtils.parseEventCodeForObject(42)).isEqualTo("0");
  }
}
