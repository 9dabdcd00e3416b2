/*
 * Spring configuration that registers the library's shared infrastructure beans, most of them
 * behind property, class or bean conditions: the audit log pool, log helpers, retrier, health
 * checks, config and export services, the URL client and RestTemplates. Slow-call thresholds and
 * log length limits are injected from envconfig.* properties. Once the context has refreshed, they
 * are copied into the static fields of SlowConfig and LogConfig. The static EnvParamsPostProcessor
 * bean runs before ordinary beans are created and rewrites environment properties that later beans
 * bind to.
 */
package com.garnovel.common.autoconfig;

import com.garnovel.common.auditlog.AsyncAuditLogPool;
import com.garnovel.common.auditlog.ExtraJsonLogUtils;
import com.garnovel.common.auditlog.HealthCheckerPool;
import com.garnovel.common.auditlog.LogConfig;
import com.garnovel.common.auditlog.SlowConfig;
import com.garnovel.common.auditlog.StressLogUtils;
import com.garnovel.common.cfgservice.CfgListener;
import com.garnovel.common.cfgservice.CfgService;
import com.garnovel.common.cfgservice.export.CfgExportListener;
import com.garnovel.common.cfgservice.export.CfgExportService;
import com.garnovel.common.cfgservice.export.NotifyExportConfigAspect;
import com.garnovel.common.cfgservice.export.NotifyExportService;
import com.garnovel.common.debug.DebugTools;
import com.garnovel.common.envconfig.EnvConfig;
import com.garnovel.common.envconfig.EnvDumpPlugin;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.http.HttpAuditLogInterceptor;
import com.garnovel.common.http.HttpClientProperties;
import com.garnovel.common.http.HttpHealthDumpPlugin;
import com.garnovel.common.http.UrlClient;
import com.garnovel.common.http.UrlClientHealthDumpPlugin;
import com.garnovel.common.http.UrlClientProperties;
import com.garnovel.common.http.UrlRequest;
import com.garnovel.common.retry.Retrier;

import krpc.rpc.impl.TracablePool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class AutoConfiguration implements ApplicationListener<ApplicationEvent> {
  private static final Logger log = LoggerFactory.getLogger(AutoConfiguration.class);

  /**
   * Slow-call thresholds in milliseconds, one per backend, each defaulting to the number after the
   * colon; SQL calls, for example, use 500 when unset. They are only held here until
   * onApplicationEvent publishes them.
   */
  @Value("${envconfig.sqlSlowMillis:500}")
  int slowSqlMillis;

  @Value("${envconfig.redisSlowMillis:50}")
  int slowRedisMillis;

  @Value("${envconfig.httpSlowMillis:1000}")
  int slowHttpMillis;

  @Value("${envconfig.kafkaSlowMillis:50}")
  int slowKafkaMillis;

  @Value("${envconfig.mqSlowMillis:50}")
  int slowMqMillis;

  @Value("${envconfig.hbaseSlowMillis:5000}")
  int slowHbaseMillis;

  @Value("${envconfig.mongoSlowMillis:200}")
  int slowMongoMillis;

  @Value("${envconfig.ossSlowMillis:3000}")
  int slowOssMillis;

  /**
   * Per-backend character limits for audit log entries, all defaulting to 500, published into
   * LogConfig on refresh like the thresholds above.
   */
  @Value("${envconfig.dbLogMaxChars:500}")
  int dbLogMaxChars;
  
  @Value("${envconfig.httpLogMaxChars:500}")
  int httpLogMaxChars;

  @Value("${envconfig.redisLogMaxChars:500}")
  int redisLogMaxChars;

  @Value("${envconfig.hbaseLogMaxChars:500}")
  int hbaseLogMaxChars;

  @Value("${envconfig.mongoLogMaxChars:500}")
  int mongoLogMaxChars;

  @Value("${envconfig.mqLogMaxChars:500}")
  int mqLogMaxChars;

  @Value("${envconfig.kafkaLogMaxChars:500}")
  int kafkaLogMaxChars;
  
  @Value("${envconfig.ossLogMaxChars:500}")
  int ossLogMaxChars;

  @Bean
  public static BeanFactoryPostProcessor envParamsPostProcessor() {
    return new EnvParamsPostProcessor();    
  }
  
  
  /**
   * Static because the constructor below takes this pool, so building the pool must not need an
   * instance of this class; Spring calls close on shutdown.
   */
  @Bean(destroyMethod="close")
  static AsyncAuditLogPool asyncLogPool() {
    return new AsyncAuditLogPool();
  }
  
  /**
   * The parameter is not stored; taking it makes Spring create the audit log pool before this
   * configuration and therefore before any bean it defines.
   */
  AutoConfiguration(AsyncAuditLogPool asyncLogPool){
  }
  
  
  /**
   * Receives every application event, but only ContextRefreshedEvent does work, so the statics are
   * published once all beans exist; code reading SlowConfig or LogConfig before that sees whatever
   * those classes held before.
   */
  @Override
  public void onApplicationEvent(ApplicationEvent event) {
    if(event instanceof ContextRefreshedEvent) {
      // Cleared once startup is done, so the property can no longer be read from System properties
      // afterwards.
      System.clearProperty("jasypt.encryptor.password");
      
      EnvConfig.removeAllStdoutAppenders();
      // Each field goes into the matching static, e.g. with envconfig.sqlSlowMillis unset
      // SlowConfig.slowSqlMillis becomes 500.
      SlowConfig.slowSqlMillis = slowSqlMillis;
      SlowConfig.slowRedisMillis = slowRedisMillis;
      SlowConfig.slowHttpMillis = slowHttpMillis;
      SlowConfig.slowKafkaMillis = slowKafkaMillis;
      SlowConfig.slowMqMillis = slowMqMillis;
      SlowConfig.slowHbaseMillis = slowHbaseMillis;
      SlowConfig.slowMongoMillis = slowMongoMillis;
      SlowConfig.slowOssMillis = slowOssMillis;
      LogConfig.dbLogMaxChars = dbLogMaxChars;
      LogConfig.httpLogMaxChars = httpLogMaxChars;
      LogConfig.redisLogMaxChars = redisLogMaxChars;
      LogConfig.hbaseLogMaxChars = hbaseLogMaxChars;
      LogConfig.mongoLogMaxChars = mongoLogMaxChars;
      LogConfig.mqLogMaxChars = mqLogMaxChars;
      LogConfig.kafkaLogMaxChars = kafkaLogMaxChars;
      LogConfig.ossLogMaxChars = ossLogMaxChars;
      
    }
    
    
  }

 
  

  /**
   * Each log helper logs a line when created, which marks in the startup log that the bean was
   * made.
   */
  @Bean
  StressLogUtils stressLogUtils() {
    StressLogUtils o = new StressLogUtils();
    log.info("StressLogUtils inited");
    return o;
  }
  
  @Bean
  ExtraJsonLogUtils extraJsonLogUtils() {
    ExtraJsonLogUtils o = new ExtraJsonLogUtils();
    log.info("extraJsonLogUtils inited");
    return o;
  }
  

  /**
   * Created when envconfig.retrier.enabled is true, or when the event bus or the export
   * annotation, whose beans need it, are on. EnvConfig sets globalGitName from git.name: with
   * "demo", the data directory is "/opt/data/demo".
   */
  @ConditionalOnExpression("${envconfig.retrier.enabled:false} or ${eventbus.enabled:false} or ${envconfig.exportannotation.enabled:false}")
  @Bean(initMethod="init", destroyMethod="close")
  Retrier retrier() {
    Retrier r = new Retrier();
    // The name is read when this bean is built; were it still null, string concatenation would
    // make the path end in "null".
    r.setDataDir("/opt/data/" + EnvGlobal.globalGitName);
    return r;
  }
  
  

  @Bean(initMethod="init", destroyMethod="close")
  HealthCheckerPool healthCheckerPool() {
    return new HealthCheckerPool();
  }
  
  
  @Bean
  EnvDumpPlugin envDumpPlugin() {
    return new EnvDumpPlugin();
  }

  @Bean
  DebugTools debugTools() {
    return new DebugTools();
  }

  
  /**
   * Created only when the context already holds a CfgListener bean; Spring calls init after
   * construction and close at shutdown.
   */
  @Bean(initMethod = "init", destroyMethod = "close")
  @ConditionalOnBean(CfgListener.class)
  CfgService cfgService(){
    CfgService r =new CfgService();
    return r;
  }

  /**
   * The service, the aspect and the notify-export pool share the
   * envconfig.exportannotation.enabled condition, so they appear together and are all absent when
   * the property is missing.
   */
  @Bean(initMethod = "init", destroyMethod = "close")
  @ConditionalOnProperty(prefix = "envconfig.exportannotation", value = "enabled", matchIfMissing = false)
  NotifyExportService notifyExportService(){
    NotifyExportService notifyExportService = new NotifyExportService();
    return notifyExportService;
  }

  @Bean(initMethod = "init", destroyMethod = "close")
  @ConditionalOnBean(CfgExportListener.class)
  CfgExportService cfgExportService(){
    CfgExportService cfgExportService = new CfgExportService();
    return cfgExportService;
  }


  @Bean
  @ConditionalOnProperty(prefix = "envconfig.exportannotation", value = "enabled", matchIfMissing = false)
  NotifyExportConfigAspect notifyExportConfigAspect() {
    return new NotifyExportConfigAspect();
  }
  /**
   * Threads and max threads are both 1, keeping export work on a single worker named
   * notify-export.
   */
  @Bean(initMethod = "init", destroyMethod = "close")
  @ConditionalOnProperty(prefix = "envconfig.exportannotation", value = "enabled", matchIfMissing = false)
  TracablePool notifyExportPool(){
    TracablePool pool = new TracablePool();
    pool.setThreads(1);
    pool.setMaxThreads(1);
    pool.setQueueSize(1000);
    pool.setName("notify-export");
    return pool;
  }


  /**
   * Binds envconfig.urlclient.* and shares its enabled condition with the URL client that consumes
   * it.
   */
  @Bean
  @ConfigurationProperties(prefix="envconfig.urlclient")
  @ConditionalOnProperty(prefix="envconfig.urlclient", value="enabled", matchIfMissing=false)
  UrlClientProperties urlClientProperties() {
    return new UrlClientProperties();
  }
  
  /**
   * Header logging and masking rules and default timeouts are written into static fields of
   * UrlClient and UrlRequest before the client is built, so they act process-wide rather than on
   * this instance alone.
   */
  @Bean
  @ConditionalOnProperty(prefix="envconfig.urlclient", value="enabled", matchIfMissing=false)
  UrlClient urlClient(UrlClientProperties urlClientProperties) {
    UrlClient.logAllHeaders = urlClientProperties.isLogAllHeaders();
    UrlClient.initLogHeaderNames(urlClientProperties.getLogHeaderNames());
    UrlClient.initMaskHeaderNames(urlClientProperties.getMaskHeaderNames());
    UrlRequest.defaultReadTimeout = urlClientProperties.getReadTimeout();
    UrlRequest.defaultConnectionTimeout = urlClientProperties.getConnectTimeout();
    return new UrlClient();
  }
  
  @Bean
  @ConditionalOnProperty(prefix="envconfig.urlclient", value="enabled", matchIfMissing=false)
  UrlClientHealthDumpPlugin urlClientHealthDumpPlugin() {
    return new UrlClientHealthDumpPlugin();
  }

  /**
   * The RestTemplates the bpe rest plugin looks up ("restTemplate" for http, "httpsRestTemplate"
   * for https URLs) and CfgExportService autowires, each with the audit interceptor, and settings
   * bound from envconfig.resttemplate.*. Nested, so nothing here is loaded without spring-web.
   */
  @Configuration
  @ConditionalOnClass(name="org.springframework.web.client.RestTemplate")
  static class RestTemplateConfiguration {
    /**
     * Skipped when a bean named httpClientProperties already exists, letting an application supply
     * its own timeouts.
     */
    @Bean
    @ConfigurationProperties(prefix="envconfig.resttemplate")
    @ConditionalOnMissingBean(name="httpClientProperties")
    HttpClientProperties httpClientProperties() {
      return new HttpClientProperties();
    }

    /**
     * Backs off only for a bean with this exact name; a RestTemplate under another name does not
     * stop it.
     */
    @Bean
    @ConditionalOnMissingBean(name="restTemplate")
    RestTemplate restTemplate(HttpClientProperties httpClientProperties) {
      return newRestTemplate(httpClientProperties);
    }

    /**
     * Built like restTemplate: the JDK connection checks certificates and host names with the
     * platform defaults.
     */
    @Bean
    @ConditionalOnMissingBean(name="httpsRestTemplate")
    RestTemplate httpsRestTemplate(HttpClientProperties httpClientProperties) {
      return newRestTemplate(httpClientProperties);
    }

    @Bean
    HttpHealthDumpPlugin httpHealthDumpPlugin() {
      return new HttpHealthDumpPlugin();
    }

    /**
     * SimpleClientHttpRequestFactory uses the JDK HttpURLConnection with the connect and read
     * timeouts from the properties. Each call creates its own factory and audit interceptor, so
     * the two templates share neither.
     */
    static RestTemplate newRestTemplate(HttpClientProperties p) {
      SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
      factory.setConnectTimeout(p.getConnectTimeout());
      factory.setReadTimeout(p.getReadTimeout());
      RestTemplate t = new RestTemplate(factory);
      t.getInterceptors().add(new HttpAuditLogInterceptor());
      return t;
    }
  }
}
