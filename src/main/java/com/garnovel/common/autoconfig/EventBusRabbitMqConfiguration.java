package com.garnovel.common.autoconfig;

import com.garnovel.common.eventbus.RabbitMqProducer;

import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;

/**
 * Loaded only through EventBusAutoConfiguration's import, and only when RabbitTemplate is on the
 * classpath. The producer needs the service's ConnectionFactory and RabbitAdmin (Spring Boot's
 * RabbitMQ configuration makes both) and a Retrier.
 */
@ConditionalOnClass(RabbitTemplate.class)
public class EventBusRabbitMqConfiguration {
  /**
   * The producer autowires a RabbitAdmin, and Spring Boot declares its admin as an AmqpAdmin: that
   * matches by type only once the admin is made, so the admins are made first.
   */
  @Bean
  RabbitMqProducer eventBusRabbitMqProducer(ObjectProvider<AmqpAdmin> amqpAdmins) {
    amqpAdmins.forEach(a -> { });
    return new RabbitMqProducer();
  }
}
