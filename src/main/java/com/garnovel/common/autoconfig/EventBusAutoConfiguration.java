/*
 * Defines the EventBus bean only when eventbus.enabled is true, and imports the RabbitMQ and Kafka
 * producer configurations under that same condition.
 */
package com.garnovel.common.autoconfig;

import com.garnovel.common.eventbus.EventBus;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ConditionalOnProperty(prefix="eventbus", value="enabled", matchIfMissing=false)
@Import({EventBusRabbitMqConfiguration.class, EventBusKafkaConfiguration.class})
public class EventBusAutoConfiguration {
  @Bean
  EventBus eventBus() {
    return new EventBus();
  }
}
