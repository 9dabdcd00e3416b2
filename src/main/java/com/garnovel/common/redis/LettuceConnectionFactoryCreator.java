/*
 * Builds a pooled Lettuce connection factory for a Redis cluster from
 * LettucePropertiesWithRefresh. Periodic topology refresh, TCP_NODELAY sockets and the node
 * membership check are combined into cluster client options. A command timeout is added, along
 * with a commons-pool configuration when pool settings are present. The factory is then pointed at
 * the configured cluster nodes with the configured password.
 */
package com.garnovel.common.redis;

import io.lettuce.core.RedisURI;
import io.lettuce.core.SocketOptions;
import io.lettuce.core.cluster.ClusterClientOptions;
import io.lettuce.core.cluster.ClusterTopologyRefreshOptions;

import java.time.Duration;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;

public class LettuceConnectionFactoryCreator {

    /**
     * cfg.getCluster() must be non-null because the cluster nodes are read unconditionally. The
     * returned factory still needs afterPropertiesSet, which a Spring bean receives automatically,
     * before it can hand out connections.
     */
    public static RedisConnectionFactory buildConnectionFactory(LettucePropertiesWithRefresh cfg) {
        // refreshPeriod is in seconds, so the default 15 re-reads the cluster topology every 15
        // seconds when periodic refresh is enabled.
        ClusterTopologyRefreshOptions refreshOptions = ClusterTopologyRefreshOptions.builder()
                .enablePeriodicRefresh(cfg.isEnablePeriodicRefresh())
                .refreshPeriod(Duration.ofSeconds(cfg.getRefreshPeriod()))
                .build();

        SocketOptions sockOptions = SocketOptions.builder()
                .tcpNoDelay(true)
                .build();
        ClusterClientOptions clientOptions = ClusterClientOptions.builder()
                .socketOptions(sockOptions)
                .topologyRefreshOptions(refreshOptions)
                .validateClusterNodeMembership(cfg.isValidateClusterNodeMembership())
                .build();

        // Without spring.redis.timeout (null in RedisProperties), Lettuce's own default applies.
        Duration timeout = cfg.getTimeout() != null ? cfg.getTimeout() : RedisURI.DEFAULT_TIMEOUT_DURATION;
        LettucePoolingClientConfiguration configuration;
        // Pool sizes map one to one from Spring's pool properties: max-active becomes maxTotal,
        // and max-wait is converted to milliseconds, where a negative value makes commons-pool
        // block indefinitely. getMaxWait must be non-null here.
        if (cfg.getLettuce().getPool() != null) {
            GenericObjectPoolConfig genericObjectPoolConfig = new GenericObjectPoolConfig();
            genericObjectPoolConfig.setMaxIdle(cfg.getLettuce().getPool().getMaxIdle());
            genericObjectPoolConfig.setMinIdle(cfg.getLettuce().getPool().getMinIdle());
            genericObjectPoolConfig.setMaxTotal(cfg.getLettuce().getPool().getMaxActive());
            genericObjectPoolConfig.setMaxWaitMillis(cfg.getLettuce().getPool().getMaxWait().toMillis());
            configuration = LettucePoolingClientConfiguration.builder()
                    .commandTimeout(timeout)
                    .poolConfig(genericObjectPoolConfig)
                    .clientOptions(clientOptions)
                    .build();
        } else {
            // Without pool properties the builder keeps its own default pool config, so
            // connections are still pooled.
            configuration = LettucePoolingClientConfiguration.builder()
                    .commandTimeout(timeout)
                    .clientOptions(clientOptions)
                    .build();
        }

        RedisClusterConfiguration clusterCfg = new RedisClusterConfiguration(cfg.getCluster().getNodes());
        // RedisPassword.of turns a missing password into no password, so an unset password leads
        // to no authentication.
        clusterCfg.setPassword(RedisPassword.of(cfg.getPassword()));
        return new LettuceConnectionFactory(clusterCfg, configuration);
    }

}
