/*
 * Registers the Kafka listener and send aspects and a Kafka health dump plugin as beans, and turns
 * on Spring Kafka's @KafkaListener processing. The whole class is skipped when KafkaTemplate is
 * not on the classpath, so applications without spring-kafka get none of these beans.
 */
package com.garnovel.common.autoconfig;

import com.garnovel.common.kafka.KafkaAuditLogListenerAspect;
import com.garnovel.common.kafka.KafkaAuditLogSendAspect;
import com.garnovel.common.kafka.KafkaHealthDumpPlugin;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.core.KafkaTemplate;

@Configuration
@EnableKafka
@ConditionalOnClass(KafkaTemplate.class)
public class KafkaAutoConfiguration {

    @Bean
    KafkaAuditLogListenerAspect kafkaAuditLogListenerAspect() {
        return new KafkaAuditLogListenerAspect();
    }

    @Bean
    KafkaAuditLogSendAspect kafkaAuditSendAspect() {
        return new KafkaAuditLogSendAspect();
    }

    @Bean
    KafkaHealthDumpPlugin kafkaHealthDumpPlugin() {
        return new KafkaHealthDumpPlugin();
    }

}
