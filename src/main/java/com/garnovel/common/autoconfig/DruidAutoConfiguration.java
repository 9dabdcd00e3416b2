/*
 * Registers every DruidDataSource bean with the DB health dump plugin once the context has
 * refreshed, and only when Druid is on the classpath. The plugin is defined here unless another
 * bean of its type exists; addDs then looks it up by the name dbHealthDumpPlugin.
 */
package com.garnovel.common.autoconfig;

import com.alibaba.druid.pool.DruidDataSource;
import com.garnovel.common.db.DbHealthDumpPlugin;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;

@Configuration
@ConditionalOnClass(DruidDataSource.class)
public class DruidAutoConfiguration implements ApplicationListener<ApplicationEvent> {

  @Bean
  @ConditionalOnMissingBean
  DbHealthDumpPlugin dbHealthDumpPlugin() {
    return new DbHealthDumpPlugin();
  }

  @Override
  public void onApplicationEvent(ApplicationEvent event) {
    if (event instanceof ContextRefreshedEvent) {
      addDs(((ContextRefreshedEvent) event).getApplicationContext());
    }
  }
  
  /**
   * Runs after refresh, when all singleton beans, including every DruidDataSource, have been
   * created; each data source found is passed to the plugin's addDs.
   */
  @SuppressWarnings("unchecked")
  void addDs(ApplicationContext ctx) {
    DbHealthDumpPlugin p = (DbHealthDumpPlugin)ctx.getBean("dbHealthDumpPlugin");
    Map<String, DruidDataSource> map = ctx.getBeansOfType(DruidDataSource.class);
    for(DruidDataSource ds: map.values()) {
      p.addDs(ds);
    }
  }
}
