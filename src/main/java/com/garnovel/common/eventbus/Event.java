package com.garnovel.common.eventbus;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Old-mode event: EventBus builds a RabbitMQ target from these fields, and the rabbitmq fields are
 * marked to stay out of Jackson JSON output.
 */
@Deprecated
public abstract class Event extends NewEvent {

    /**
     * for old mq mode
     */
    public String topic;

    /**
     * for rabbitmq
     */
    @JsonIgnore
    public String exchangeType = "topic"; // fanout direct topic headers
    /**
     * for rabbitmq
     */
    @JsonIgnore
    public String exchange = "defaultExchange";
    /**
     * for rabbitmq
     */
    @JsonIgnore
    public String routingKey;

}
