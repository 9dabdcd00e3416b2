/*
 * Registers the JDBC audit log aspect whenever Spring's JdbcTemplate class is on the classpath,
 * with no property switch.
 */
package com.garnovel.common.autoconfig;

import com.garnovel.common.db.JdbcAuditLogAspect;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
@ConditionalOnClass(JdbcTemplate.class)
public class JdbcAutoConfiguration {
  @Bean
  JdbcAuditLogAspect jdbcAuditLogAspect() {
    return new JdbcAuditLogAspect();
  }
}
