package com.garnovel.example;

import com.garnovel.common.redis.RedisHealthDumpPlugin;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Redis errors and cluster partitions in the self-check server's /health and /dump: the library
 * leaves this plugin for the service to declare.
 */
@Configuration
public class RedisHealthConfig {
    @Bean
    RedisHealthDumpPlugin redisHealthDumpPlugin() {
        return new RedisHealthDumpPlugin();
    }
}
