package com.garnovel.common.autoconfig;

import com.garnovel.common.eventbus.RabbitMqProducer;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;

/**
 * Loaded only through EventBusAutoConfiguration's import, and only when RabbitTemplate is on the
 * classpath. The producer needs the service's ConnectionFactory and RabbitAdmin (Spring Boot's
 * RabbitMQ configuration makes both) and a Retrier.
 */
@ConditionalOnClass(RabbitTemplate.class)
public class EventBusRabbitMqConfiguration {
  @Bean
  RabbitMqProducer eventBusRabbitMqProducer() {
    return new RabbitMqProducer();
  }
}
