/*
 * Registers RabbitMQ send and receive aspects and a RabbitMQ health dump plugin as beans when
 * Spring AMQP's RabbitTemplate is on the classpath; without it the class is skipped. Each bean is
 * made by its no-argument constructor with nothing else set.
 */
package com.garnovel.common.autoconfig;

import com.garnovel.common.mq.RabbitMqAuditRecvAspect;
import com.garnovel.common.mq.RabbitMqAuditSendAspect;
import com.garnovel.common.mq.RabbitMqHealthDumpPlugin;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(RabbitTemplate.class)
public class RabbitMqAutoConfiguration {

    @Bean
    RabbitMqAuditSendAspect rabbitMqAuditSendAspect() {
        return new RabbitMqAuditSendAspect();
    }

    @Bean
    RabbitMqAuditRecvAspect rabbitMqAuditRecvAspect() {
        return new RabbitMqAuditRecvAspect();
    }

    @Bean
    RabbitMqHealthDumpPlugin rabbitMqHealthDumpPlugin() {
        return new RabbitMqHealthDumpPlugin();
    }

}
