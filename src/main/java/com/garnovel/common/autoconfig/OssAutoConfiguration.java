/*
 * Builds the OssClient from two OssConfig beans, a temp directory and a provider list. It does so
 * only when envconfig.oss.enabled is set to a value other than false; when the property is
 * missing, nothing here is created.
 */
package com.garnovel.common.autoconfig;

import com.garnovel.common.oss.OssClient;
import com.garnovel.common.oss.OssConfig;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(prefix = "envconfig.oss", value = "enabled", matchIfMissing = false)
public class OssAutoConfiguration {
    
    @Value("/opt/data/${git.name}/oss/")
    String tempDir;
    
    /**
     * Defaults to "cos" when envconfig.oss.providers is not set.
     */
    @Value("${envconfig.oss.providers:cos}")
    String providers;
    
    @Bean
    @ConfigurationProperties(prefix = "ossconfig.cos")
    public OssConfig cosOssConfig() {
        return new OssConfig();
    }
    
    @Bean
    @ConfigurationProperties(prefix = "ossconfig.ali")
    public OssConfig aliOssConfig() {
        return new OssConfig();
    }
    
    /**
     * The calls to aliOssConfig() and cosOssConfig() go through Spring's configuration proxy, so
     * the property-bound beans are passed rather than fresh objects. The client comes from
     * OssClient.getInstance(), and the container runs init only after these setters and runs close
     * at shutdown.
     */
    @Bean(initMethod = "init", destroyMethod = "close")
    public OssClient ossClient() {
        OssClient c = OssClient.getInstance();
        c.setAliConfig(aliOssConfig());
        c.setCosConfig(cosOssConfig());
        c.setTempDir(tempDir);
        c.setProviders(providers);
        return c;
    }
    
}
