package com.garnovel.example.flow;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.SyncFlow;
import com.garnovel.common.bpe.annotations.Flow;
import com.garnovel.example.ExampleEvents;

import java.util.Map;

/**
 * Serves EventService.publish: kafka.sendstring sends the text to the topic, rabbitmq.sendobject
 * sends it as JSON to the queue (the default exchange routes by queue name), then the event bus
 * publishes it as an event to one Kafka and one RabbitMQ target. ExampleEvents' listeners log all
 * four.
 */
@Flow("eventservice.publish")
public class EventFlow extends SyncFlow {
    static {
        addRule("text", ".+");
    }

    @Override
    public FlowRes entry(FlowReq req) {
        String text = req.s("text");
        FlowRes kafka = invoke("kafka.sendstring", req("topic", ExampleEvents.TOPIC, "data", text));
        if (kafka.retCode() != 0) {
            return kafka;
        }
        FlowRes rabbit = invoke("rabbitmq.sendobject", req("exchange", "", "routingKey", ExampleEvents.QUEUE,
                "data", Map.of("text", text)));
        if (rabbit.retCode() != 0) {
            return rabbit;
        }
        ExampleEvents.publish(text);
        return FlowRes.ok();
    }
}
