package com.garnovel.common.mongo;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * A service using MongoDB through the library: an in-memory mongo-java-server on a free local
 * port, a MongoTemplate on it (the library's Spring Data MongoDB 2.2 is older than what Spring
 * Boot's own Mongo configurations need, so the service declares its template itself), BPE on with
 * its mappings in {@code com.garnovel.common.mongo.app.mongo}.
 */
@SpringBootConfiguration
@EnableAutoConfiguration(excludeName = {
    "org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration",
    "org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration"})
public class MongoTestApp {

  public static final String DB = "mongotest";

  @Bean(destroyMethod = "shutdownNow")
  MongoServer mongoServer() {
    MongoServer server = new MongoServer(new MemoryBackend());
    server.bind("127.0.0.1", 0);
    return server;
  }

  @Bean(destroyMethod = "close")
  MongoClient mongoClient(MongoServer server) {
    return new MongoClient(new ServerAddress("127.0.0.1", server.getLocalAddress().getPort()));
  }

  @Bean
  MongoTemplate mongoTemplate(MongoClient client) {
    return new MongoTemplate(client, DB);
  }
}
