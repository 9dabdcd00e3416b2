package com.garnovel.example.api;

/**
 * The example's messaging service (krpc.services[2]): ids follow the krpc stand-in's convention.
 */
public interface EventService {
    int serviceId = 103;

    /**
     * Sends the text to Kafka (kafka.sendstring) and RabbitMQ (rabbitmq.sendobject), then publishes
     * it as an event through the event bus to one Kafka and one RabbitMQ target (EventFlow).
     */
    int publishMsgId = 1;

    PublishRes publish(PublishReq req);
}
