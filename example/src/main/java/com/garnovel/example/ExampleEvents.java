package com.garnovel.example;

import com.garnovel.common.eventbus.EventBus;
import com.garnovel.common.eventbus.EventTarget;
import com.garnovel.common.eventbus.NewEvent;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.annotation.KafkaListener;

/**
 * The example's messaging: the topic (on the stubs launcher's Kafka) and the queue (on the local
 * rabbitmq-server) that EventFlow sends to, a listener of each that logs what it receives (the
 * library's aspects write an audit line for each, in logs/server.log), and the event bus targets
 * EventFlow publishes to: one Kafka target (the topic), one RabbitMQ target (the queue, bound to
 * the event bus's "defaultExchange").
 */
@Configuration
public class ExampleEvents {
    private static final Logger log = LoggerFactory.getLogger(ExampleEvents.class);

    public static final String TOPIC = "example_events";
    public static final String QUEUE = "example_events";

    /** The event EventFlow publishes. */
    public static class TextEvent extends NewEvent {
        public String text;

        TextEvent(String eventCode, String text) {
            this.eventCode = eventCode;
            this.text = text;
        }
    }

    /** Flows are made by the engine, not by Spring: EventFlow reaches the bus through here. */
    private static volatile EventBus eventBus;

    ExampleEvents(EventBus bus) {
        eventBus = bus;
    }

    public static void publish(String text) {
        eventBus.publish(new TextEvent("3001", text), EventTarget.newKafkaTarget(TOPIC));
        eventBus.publish(new TextEvent("3002", text), EventTarget.newRabbitMqTarget(QUEUE));
    }

    /** Durable and kept, as the event bus declares it too. */
    @Bean
    Queue exampleQueue() {
        return new Queue(QUEUE);
    }

    @KafkaListener(topics = TOPIC, groupId = "example")
    public void onKafka(ConsumerRecord<String, String> record) {
        log.info("kafka received from {}: {}", record.topic(), record.value());
    }

    @RabbitListener(queues = QUEUE)
    public void onRabbitMq(Message message) {
        log.info("rabbitmq received from {}: {}", message.getMessageProperties().getConsumerQueue(),
                new String(message.getBody(), StandardCharsets.UTF_8));
    }
}
