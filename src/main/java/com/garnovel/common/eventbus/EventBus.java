/*
 * Routes each publish call to one of two producer beans, chosen by the target's mqType of
 * "rabbitmq" or "kafka". The producers are looked up by bean name once, in init, after the bean
 * factory has been set. A missing bean leaves its field null, so publishing to that broker throws
 * at call time instead of failing at startup. The deprecated Event overloads build a RabbitMQ
 * target from the event's own fields and then go through the same routing.
 */
package com.garnovel.common.eventbus;

import com.google.protobuf.Message;

import javax.annotation.PostConstruct;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

public class EventBus implements BeanFactoryAware {

    BeanFactory beanFactory;

    AbstractProducer eventBusRabbitMqProducer;

    AbstractProducer eventBusKafkaProducer;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    @PostConstruct
    void init() {
        try {
            // getBean throws when no bean of that name exists, and the cast throws when the bean
            // is the wrong type; catching both leaves this broker disabled, so an application
            // wired for only one broker still starts.
            this.eventBusRabbitMqProducer = (AbstractProducer) this.beanFactory.getBean("eventBusRabbitMqProducer");
        } catch (Exception e) {
            this.eventBusRabbitMqProducer = null;
        }

        try {
            this.eventBusKafkaProducer = (AbstractProducer) this.beanFactory.getBean("eventBusKafkaProducer");
        } catch (Exception e) {
            this.eventBusKafkaProducer = null;
        }

    }

    /**
     * for old mq mode, publishes to a rabbitmq target built from the event fields
     */
    @Deprecated
    public void publish(Event event) {
        // The event's topic is passed as the target's queue argument, so old-mode events name
        // their queue through topic.
        this.publish(event, EventTarget.newRabbitMqTarget(event.exchangeType, event.exchange, event.topic, event.routingKey));
    }

    /**
     * for old mq mode, publishes to a rabbitmq target built from the event fields, without auto binding
     */
    @Deprecated
    public void publishNoAutoBind(Event event) {
        // Same as publish(Event), except that autoBind is set to false on the built target before
        // it is handed to the producer.
        this.publish(event, EventTarget.newRabbitMqTarget(event.exchangeType, event.exchange, event.topic, event.routingKey).setAutoBind(false));
    }

    public void publish(NewEvent event, EventTarget mt) {
        AbstractProducer producer;
        // Any mqType other than the two names falls to default and throws, and nothing is sent;
        // the same happens when the matching producer was not found in init.
        switch (mt.mqType) {
            case "rabbitmq":
                if (this.eventBusRabbitMqProducer == null) {
                    throw new RuntimeException("eventBusRabbitMqProducer not inited");
                }
                producer = this.eventBusRabbitMqProducer;
                producer.publish(event,mt);
                break;
            case "kafka":
                if (this.eventBusKafkaProducer == null) {
                    throw new RuntimeException("eventBusKafkaProducer not inited");
                }
                producer = this.eventBusKafkaProducer;
                producer.publish(event,mt);
                break;
            default:
                throw new RuntimeException("no rabbitmq/kafka producer found");
        }
    }

    /**
     * Same routing as the NewEvent overload; the chosen producer decides how the protobuf message
     * is serialized.
     */
    public void publish(Message event, EventTarget mt) {
        AbstractProducer producer;
        switch (mt.mqType) {
            case "rabbitmq":
                if (this.eventBusRabbitMqProducer == null) {
                    throw new RuntimeException("eventBusRabbitMqProducer not inited");
                }
                producer = this.eventBusRabbitMqProducer;
                producer.publish(event,mt);
                break;
            case "kafka":
                if (this.eventBusKafkaProducer == null) {
                    throw new RuntimeException("eventBusKafkaProducer not inited");
                }
                producer = this.eventBusKafkaProducer;
                producer.publish(event,mt);
                break;
            default:
                throw new RuntimeException("no rabbitmq/kafka producer found");
        }
    }
}
