package com.garnovel.common.messaging;

import static com.garnovel.common.messaging.MessagingApp.QUEUE;
import static com.garnovel.common.messaging.MessagingApp.TOPIC;
import static org.assertj.core.api.Assertions.assertThat;

import com.garnovel.common.messaging.MessagingApp.AuditLines;
import com.garnovel.common.messaging.MessagingApp.Received;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitOperations;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.core.KafkaOperations;
import org.springframework.kafka.test.context.EmbeddedKafka;

/**
 * I8 and I9 with dyeing on for kafka and rabbitmq (envconfig.dyeing=dev): the service names a
 * topic and a queue, the sends, the listeners and the declared queue all use the dyed names
 * (KafkaInstrument and RabbitMqInstrument at start-up, the send aspects), the audit lines name the
 * original ones.
 */
@EmbeddedKafka(topics = TOPIC + "_dev", partitions = 1)
@SpringBootTest(classes = MessagingApp.class, properties = {
    "git.name=dyeing-test", "envconfig.dyeing=dev", "envconfig.dyeing.enabled=kafka,rabbitmq",
    "spring.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}",
    "spring.kafka.consumer.auto-offset-reset=earliest",
    "spring.rabbitmq.host=127.0.0.1", "spring.rabbitmq.port=5672"})
class DyeingTest {

  @Autowired
  Received received;

  @SuppressWarnings("rawtypes")
  @Autowired
  KafkaOperations kafka;

  @Autowired
  RabbitOperations rabbit;

  @Test
  @SuppressWarnings("unchecked")
  void topicAndQueueNamesAreDyed() throws Exception {
    try (AuditLines audit = new AuditLines()) {
      kafka.send(TOPIC, "to-dyed-topic").get(10, TimeUnit.SECONDS);
      assertThat(Received.await(received.kafka(), "to-dyed-topic").source).isEqualTo(TOPIC + "_dev");
      assertThat(audit.await("KAFKA.send,", "to-dyed-topic")).endsWith(",   topic:" + TOPIC + "^dyeing:dev");

      rabbit.convertAndSend("", QUEUE, "to-dyed-queue");
      assertThat(Received.await(received.rabbit(), "to-dyed-queue").source).isEqualTo(QUEUE + "_dev");
      assertThat(audit.await("RABBITMQ.convertandsend,", "to-dyed-queue")).endsWith(",   exchange:^routingKey:" + QUEUE + "^dyeing:dev");
    }
  }
}
