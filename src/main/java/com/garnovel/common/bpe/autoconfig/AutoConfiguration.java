/*
 * Spring configuration, active only when bpe.enabled is true, that builds the BPE engine and its
 * service plugins. The constructor first works out the application's base package, either from the
 * class that launched the process or, under JUnit, from properties. The db, mongo, rest, webc and
 * flow plugins then scan sub-packages of that base package. Most plugins are created only when
 * their client library is on the classpath and no bean of the same name exists. bpeEngine gathers
 * the ServicePlugin beans, wires each one to the engine and registers its lookup names, and adds a
 * service mock when running under JUnit.
 */
package com.garnovel.common.bpe.autoconfig;

import com.garnovel.common.bpe.BpeEngine;
import com.garnovel.common.bpe.BpeLogUtils;
import com.garnovel.common.bpe.FlowServicePlugin;
import com.garnovel.common.bpe.ServiceMock;
import com.garnovel.common.bpe.ServicePlugin;
import com.garnovel.common.bpe.mock.ServiceMockImpl;
import com.garnovel.common.bpe.plugin.BpeRoutePlugin;
import com.garnovel.common.bpe.plugin.DbServicePlugin;
import com.garnovel.common.bpe.plugin.HBaseServicePlugin;
import com.garnovel.common.bpe.plugin.KafkaServicePlugin;
import com.garnovel.common.bpe.plugin.MongoServicePlugin;
import com.garnovel.common.bpe.plugin.RabbitmqServicePlugin;
import com.garnovel.common.bpe.plugin.RedisServicePlugin;
import com.garnovel.common.bpe.plugin.RestServicePlugin;
import com.garnovel.common.bpe.plugin.RpcServicePlugin;
import com.garnovel.common.bpe.plugin.WebClientPlugin;
import com.garnovel.common.bpe.plugin.WebcServicePlugin;
import com.garnovel.common.bpe.serviceproxy.ServicePostProcessor;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.redis.RedisTemplateHelper;
import com.garnovel.common.retry.Retrier;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
@ConditionalOnProperty(prefix="bpe", value = "enabled",matchIfMissing = false)
public class AutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(AutoConfiguration.class);
    /**
     * Base package of the application, e.g. "x.y" for a launched class "x.y.Main"; set by
     * findPackageName and used to build every plugin scan package.
     */
    String packageName;
    /**
     * True when the deduced package contains "junit"; it switches package lookup to properties and
     * makes bpeEngine install a service mock.
     */
    boolean inJunit;

    /**
     * Declared static so the container can create this post-processor without first creating this
     * configuration class and running its constructor.
     */
    @Bean
    public static BeanFactoryPostProcessor servicePostProcessor() {
        return new ServicePostProcessor();
    }
    /**
     * Runs before any bean method of this class, so packageName and inJunit are already set when
     * the plugin factories read them.
     */
    AutoConfiguration(Environment environment) {
        findPackageName(environment);
        BpeLogUtils.addAppender(environment);
    }
    /**
     * Sets packageName from the deduced launch class by dropping its simple name. If no class is
     * found or it is a JUnit class, it falls back in order to junit.packageName, then
     * krpc.service.interfaceName, then krpc.services[0].interfaceName, keeping everything before
     * ".api": "x.y.api.UserService" gives "x.y". An interface name without ".api" throws, and if
     * none of these properties exist, packageName keeps its earlier value.
     */
    void findPackageName(Environment environment) {
        Class mainCls = deduceMainApplicationClass();
        int p;
        if (mainCls != null) {
            String mainClsName = mainCls.getName();
            p = mainClsName.lastIndexOf(".");
            packageName = mainClsName.substring(0, p);
            inJunit = packageName.contains("junit");
        }
        // With no launched class on the stack, the package comes from the same settings.
        if (mainCls == null || inJunit) {
            String s;
            s = environment.getProperty("junit.packageName");
            if (s != null) {
                packageName = s;
                return;
            }
            s = environment.getProperty("krpc.service.interfaceName");
            if (s != null) {
                p = s.indexOf(".api");
                if (p >= 0) {
                    packageName = s.substring(0, p);
                    return;
                } else {
                    throw new RuntimeException("package name cannot be found, please define junit.packageName in aplication.properties ");
                }
            }
            int i = 0;
            // The loop ends on its first pass: a present first entry either returns or throws, and
            // an absent one breaks.
            while (i < 10000) {
                s = environment.getProperty("krpc.services[" + i + "].interfaceName");
                if (s == null) {
                    break;
                }
                p = s.indexOf(".api");
                if (p >= 0) {
                    packageName = s.substring(0, p);
                    return;
                } else {
                    throw new RuntimeException("package name cannot be found, please define junit.packageName in aplication.properties ");
                }
            }

        }
    }
    /**
     * Deduce the {@link Class} that was launched: the first class on the stack with a
     * {@code main} method, or the first class whose name contains "junit".
     *
     * @return the main application class or {@code null}
     */
    private Class<?> deduceMainApplicationClass() {
        try {
            // A fresh exception captures the current thread's stack, innermost frame first, so the
            // search walks outward from this constructor toward the launcher.
            StackTraceElement[] stackTrace = new RuntimeException().getStackTrace();
            for (StackTraceElement stackTraceElement : stackTrace) {
                if ("main".equals(stackTraceElement.getMethodName())) {
                    return Class.forName(stackTraceElement.getClassName());
                }
                if (stackTraceElement.getClassName().contains("junit")) {
                    return Class.forName(stackTraceElement.getClassName());
                }
            }
        } catch (ClassNotFoundException ex) {
            // Swallow and continue
        }
        // Reached when no frame matches, or when a matching class cannot be loaded, since that
        // exception ends the whole search rather than skipping the frame.
        return null;
    }

    @Bean(initMethod = "init", destroyMethod = "close")
    @ConditionalOnMissingBean
    Retrier retrier() {
        Retrier r = new Retrier();
        // The retry data directory is /opt/data/ followed by EnvGlobal.globalGitName; the
        // container calls init after creation and close on shutdown.
        r.setDataDir("/opt/data/" + EnvGlobal.globalGitName);
        return r;
    }
    @Bean
    @ConditionalOnClass(name="com.alibaba.druid.pool.DruidDataSource")
    @ConfigurationProperties(prefix = "bpe.db")
    @ConditionalOnMissingBean(name="db")
    @ConditionalOnProperty(prefix="bpe.db", value = "enabled",matchIfMissing = true)
    DbServicePlugin db() {
        // With package "x.y" this scans "x.y.dao". @ConfigurationProperties binds bpe.db.* after
        // this method returns, so a bpe.db.scan property, if set, replaces this value.
        String scan = packageName + ".dao";
        DbServicePlugin p = new DbServicePlugin();
        p.setScan(scan);
        return p;
    }
    @Bean
    @ConditionalOnClass(name="org.springframework.data.mongodb.core.MongoTemplate")
    @ConfigurationProperties(prefix = "bpe.mongo")
    @ConditionalOnMissingBean(name="mb")
    MongoServicePlugin mb() {
        // Unlike db, rest and webc, there is no enabled switch: the bean exists whenever
        // MongoTemplate is on the classpath and no bean named mb is defined.
        String scan = packageName + ".mongo";
        MongoServicePlugin p = new MongoServicePlugin();
        p.setScan(scan);
        return p;
    }
    @Bean
    @ConditionalOnClass(name="org.springframework.web.client.RestTemplate")
    @ConfigurationProperties(prefix = "bpe.rest")
    @ConditionalOnMissingBean(name="rest")
    @ConditionalOnProperty(prefix="bpe.rest", value = "enabled",matchIfMissing = true)
    RestServicePlugin rest() {
        String scan = packageName + ".rest";
        RestServicePlugin p = new RestServicePlugin();
        p.setScan(scan);
        return p;
    }
    @Bean
    @ConditionalOnClass(name={"org.springframework.web.reactive.function.client.WebClient", "reactor.netty.http.client.HttpClient"})
    @ConfigurationProperties(prefix = "bpe.webc")
    @ConditionalOnMissingBean(name="webc")
    @ConditionalOnProperty(prefix="bpe.webc", value = "enabled",matchIfMissing = true)
    WebcServicePlugin webc() {
        String scan = packageName + ".webc";
        WebcServicePlugin p = new WebcServicePlugin();
        p.setScan(scan);
        return p;
    }
    @Bean
    @ConditionalOnClass(name={"org.springframework.web.reactive.function.client.WebClient", "reactor.netty.http.client.HttpClient"})
    @ConfigurationProperties(prefix = "bpe.webclient")
    @ConditionalOnMissingBean(name="webclient")
    @ConditionalOnProperty(prefix="bpe.webclient", value = "enabled",matchIfMissing = false)
    WebClientPlugin webclient() {
        // Off unless bpe.webclient.enabled is set, and given no scan package, unlike webc, which
        // has the same classpath condition.
        WebClientPlugin p = new WebClientPlugin();
        return p;
    }

    @Bean
    @ConditionalOnClass(name="org.springframework.data.redis.core.RedisTemplate")
    @ConfigurationProperties(prefix = "bpe.redis")
    @ConditionalOnMissingBean(name="redis")
    RedisServicePlugin redis() {
        return new RedisServicePlugin();
    }
    @Bean
    @ConditionalOnClass(name="org.springframework.data.redis.core.RedisTemplate")
    @ConditionalOnMissingBean
    RedisTemplateHelper redisTemplateHelper() {
        return new RedisTemplateHelper();
    }
    @Bean
    @ConditionalOnClass(name="org.springframework.kafka.core.KafkaTemplate")
    @ConfigurationProperties(prefix = "bpe.kafka")
    @ConditionalOnMissingBean(name="kafka")
    KafkaServicePlugin kafka() {
        return new KafkaServicePlugin();
    }
    @Bean
    @ConditionalOnClass(name="org.apache.hadoop.hbase.client.Table")
    @ConditionalOnProperty(prefix = "apache.hbase.zookeeper", value = "quorum", matchIfMissing = false)
    @ConfigurationProperties(prefix = "bpe.hbase")
    @ConditionalOnMissingBean(name="hbase")
    HBaseServicePlugin hbase() {
        // Needs both the HBase client class and an apache.hbase.zookeeper.quorum property to be
        // present.
        return new HBaseServicePlugin();
    }
    @Bean
    @ConditionalOnClass(name="org.springframework.amqp.rabbit.core.RabbitTemplate")
    @ConfigurationProperties(prefix = "bpe.rabbitmq")
    @ConditionalOnMissingBean(name="rabbitmq")
    RabbitmqServicePlugin rabbitmq() {
        return new RabbitmqServicePlugin();
    }
    @Bean
    RpcServicePlugin rpcServicePlugin() {
        // This bean and bpeRoutePlugin have no conditions of their own and exist whenever this
        // configuration is active.
        return new RpcServicePlugin();
    }
    @Bean
    BpeRoutePlugin bpeRoutePlugin() {
        return new BpeRoutePlugin();
    }
    @Bean
    @ConfigurationProperties(prefix = "bpe.flow")
    FlowServicePlugin flowServicePlugin() {
        // Always created, with no classpath or switch condition, and it scans the ".flow"
        // sub-package of packageName.
        String scan = packageName + ".flow";
        FlowServicePlugin p = new FlowServicePlugin();
        p.setScan(scan);
        return p;
    }

    @Bean
    BpeEngine bpeEngine(ObjectProvider< List<ServicePlugin>> provider) {
        BpeEngine engine = new BpeEngine();
        // Only under JUnit does the engine get a service mock.
        if (inJunit) {
            ServiceMock mock = new ServiceMockImpl();
            engine.setServiceMock(mock);
        }

        List<ServicePlugin> plugins = provider.getIfAvailable();
        engine.setServicePlugins(plugins);

        for (ServicePlugin p : plugins) {
            if (p.isForceOverwrite()) {
                continue;
            }
            p.setBpeEngine(engine);
            List<String> names = p.getLookupNames();
            for (String name : names) {
                engine.addLookup(name, p);
            }
        }

        for (ServicePlugin p : plugins) {
            if (!p.isForceOverwrite()) {
                continue;
            }
            p.setBpeEngine(engine);
            List<String> names = p.getLookupNames();
            for (String name : names) {
                engine.addLookupForce(name, p);
            }
        }
        return engine;
    }
}
