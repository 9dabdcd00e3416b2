/*
 * Registers a Mongo aspect and a Mongo health plugin as beans, only when Spring Data MongoDB's
 * MongoTemplate is on the classpath; without it the class is skipped and neither bean exists.
 */
package com.garnovel.common.autoconfig;

import com.garnovel.common.mongo.MongoAuditLogAspect;
import com.garnovel.common.mongo.MongoHealthPlugin;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;

@Configuration
@ConditionalOnClass(MongoTemplate.class)
public class MongoAutoConfiguration {

    @Bean
    MongoAuditLogAspect mongoAuditLogAspect() {
        return new MongoAuditLogAspect();
    }

    @Bean
    MongoHealthPlugin mongoHealthPlugin() {
        return new MongoHealthPlugin();
    }

}
