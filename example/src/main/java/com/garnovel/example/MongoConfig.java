package com.garnovel.example;

import com.mongodb.MongoClientURI;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;

/**
 * The MongoTemplate the library's mongo plugin, audit aspect and health plugin use, on
 * spring.data.mongodb.uri (the stubs launcher's server). The library's Spring Data MongoDB 2.2 is
 * older than what Spring Boot's own Mongo configurations need, so application.properties excludes
 * those and the service declares its template here.
 */
@Configuration
public class MongoConfig {

    @Bean
    MongoDbFactory mongoDbFactory(@Value("${spring.data.mongodb.uri}") String uri) {
        return new SimpleMongoDbFactory(new MongoClientURI(uri));
    }

    @Bean
    MongoTemplate mongoTemplate(MongoDbFactory factory) {
        return new MongoTemplate(factory);
    }
}
