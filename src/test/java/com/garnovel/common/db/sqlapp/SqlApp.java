package com.garnovel.common.db.sqlapp;

import com.alibaba.druid.pool.DruidDataSource;
import com.garnovel.common.retry.Retrier;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * A service on MariaDB as a user writes one: started from its main, so BPE takes this package
 * for its dao and flow scans and loads the flows through TransactionInstrument. The Druid data
 * source binds spring.datasource.*, whose URL and filters EnvParamsPostProcessor rewrites.
 */
@SpringBootConfiguration
@EnableAutoConfiguration(excludeName = {
    "org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration",
    "org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration"})
public class SqlApp {
  public static ConfigurableApplicationContext ctx;

  public static void main(String[] args) {
    ctx = SpringApplication.run(SqlApp.class, args);
  }

  @Bean(initMethod = "init", destroyMethod = "close")
  @ConfigurationProperties("spring.datasource")
  DruidDataSource dataSource() {
    return new DruidDataSource();
  }

  /**
   * BPE's Mongo plugin "mb" is made whenever spring-data-mongodb is on the classpath (the library's
   * test classpath has it) and needs a MongoTemplate; this service has none, so it takes the name.
   */
  @Bean
  String mb() {
    return "no MongoDB in this service";
  }

  @Bean(initMethod = "init", destroyMethod = "close")
  Retrier retrier() {
    Retrier r = new Retrier();
    r.setDataDir("target/sqlapp-data");
    return r;
  }
}
