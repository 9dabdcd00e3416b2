/*
 * Adds the event bus Kafka producer when KafkaTemplate is on the classpath; reached through
 * EventBusAutoConfiguration's import, so only with eventbus.enabled.
 */
package com.garnovel.common.autoconfig;

import com.garnovel.common.eventbus.KafkaProducer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.core.KafkaTemplate;

@ConditionalOnClass(KafkaTemplate.class)
public class EventBusKafkaConfiguration { 
  @Bean
  KafkaProducer eventBusKafkaProducer() {
    return new KafkaProducer();
  }  
}
