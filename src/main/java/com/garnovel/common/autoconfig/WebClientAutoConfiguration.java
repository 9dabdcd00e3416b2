/*
 * Wires HTTP client helpers around Spring's WebClient. Properties bound from envconfig.webclient
 * feed the header settings of WebClientUtilsAspect. WebClientUtils receives the WebClientWrapper
 * bean and, when krpc.webdiscover.enabled is true, the web discovery of the rpcApp bean. A health
 * dump plugin is also registered.
 */
package com.garnovel.common.autoconfig;

import com.garnovel.common.http.WebClientHealthDumpPlugin;
import com.garnovel.common.http.WebClientProperties;
import com.garnovel.common.http.WebClientUtils;
import com.garnovel.common.http.WebClientUtilsAspect;
import com.garnovel.common.http.WebClientWrapper;

import krpc.rpc.bootstrap.RpcApp;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
// reactor-netty (optional) too: WebClientWrapper's WebClient.create() runs on it
@ConditionalOnClass(value = WebClient.class, name = "reactor.netty.http.client.HttpClient")
public class WebClientAutoConfiguration {
    
    @Value("${krpc.webdiscover.enabled:false}")
    boolean webDiscoverEnabled;
    
    /**
     * Skipped when the application already defines a bean named webClientProperties; that bean is
     * then the one injected below.
     */
    @Bean
    @ConfigurationProperties(prefix = "envconfig.webclient")
    @ConditionalOnMissingBean(name = "webClientProperties")
    WebClientProperties webClientProperties() {
        return new WebClientProperties();
    }

    /**
     * The header settings are written to static fields, so they apply to every
     * WebClientUtilsAspect instance. Taking the properties as a parameter makes sure they are
     * bound before these reads.
     */
    @Bean
    WebClientUtilsAspect webClientUtilsAspect(WebClientProperties webClientProperties) {
        WebClientUtilsAspect.logAllHeaders = webClientProperties.isLogAllHeaders();
        WebClientUtilsAspect.initLogHeaderNames(webClientProperties.getLogHeaderNames());
        WebClientUtilsAspect.initMaskHeaderNames(webClientProperties.getMaskHeaderNames());
        return new WebClientUtilsAspect();
    }
    
    @Bean
    WebClientWrapper WebClientWrapper() {
        return new WebClientWrapper();
    }
    
    @Bean
    WebClientUtils webClientUtils(WebClientWrapper WebClientWrapper, BeanFactory beanFactory) {
        WebClientUtils c = new WebClientUtils();
        c.setWebClientWrapper(WebClientWrapper);
        // With discovery on, a missing rpcApp bean makes getBean throw, and the context fails to
        // start.
        if (webDiscoverEnabled) {
            RpcApp rpcApp = (RpcApp) beanFactory.getBean("rpcApp");
            c.setWebDiscover(rpcApp.getWebDiscover());
        }
        return c;
    }
    
    @Bean
    WebClientHealthDumpPlugin webClientHealthDumpPlugin() {
        return new WebClientHealthDumpPlugin();
    }
    
}
