package com.garnovel.common.redis;

import io.lettuce.core.LettuceFutures;
import io.lettuce.core.RedisFuture;
import io.lettuce.core.cluster.api.async.RedisClusterAsyncCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnection;
import org.springframework.data.redis.core.RedisConnectionUtils;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

public class RedisTemplateHelper {
    private static final Logger log = LoggerFactory.getLogger(RedisTemplateHelper.class);

    /**
     * Pops up to n values from the head of the list; timeout is in milliseconds. Null replies for
     * an exhausted list are dropped, so a list of 3 items with n = 5 gives 3 values. On a timeout
     * the values popped so far are returned; TimeoutException only when there are none.
     */
    public List<String> lpoplist(StringRedisTemplate redisTemplate, String key, int n, int timeout) throws TimeoutException {
        List<String> values = new ArrayList<>();
        String clsName = redisTemplate.getClass().getName();
        // The in-memory template is popped one value at a time and stops at the first null.
        if(clsName.contains("StringMemRedisTemplate")) {
            for(int i=0; i<n; i++) {
                String value = redisTemplate.opsForList().leftPop(key);
                if(value == null) {
                    break;
                }
                values.add(value);
            }
            return values;
        }

        RedisSerializer keySerializer = redisTemplate.getKeySerializer();
        RedisSerializer valueSerializer = redisTemplate.getValueSerializer();
        byte[] keyBytes = keySerializer.serialize(key);
        RedisConnectionFactory connectionFactory = redisTemplate.getConnectionFactory();
        LettuceConnection connection = null;
        RedisClusterAsyncCommands<byte[], byte[]> commands = null;
        boolean result;
        try {
            // 通过RedisConnectionUtils直接获取连接，false 非事务的
            connection = (LettuceConnection) RedisConnectionUtils.getConnection(connectionFactory, false);
            commands = connection.getNativeConnection();
            // With auto flush off, the n LPOPs are queued and sent together by flushCommands
            // rather than one round trip each.
            commands.setAutoFlushCommands(false);
            // A negative n throws NegativeArraySizeException here.
            RedisFuture<byte[]>[] fs = new RedisFuture[n];
            for(int i=0; i<n; i++) {
                fs[i] = commands.lpop(keyBytes);
            }
            // 刷新
            commands.flushCommands();
            // A false result from awaitAll means the wait timed out, which is reported as a
            // TimeoutException below when no value was popped.
            result = LettuceFutures.awaitAll(timeout, TimeUnit.MILLISECONDS, fs);
            // Values are read once awaitAll returns, in the order sent: a callback per future
            // could still be running then, and its popped value would be lost. After a timeout the
            // replies already in are read too, as those pops have removed their values.
            for (int i = 0; i < n && fs[i].isDone(); i++) {
                byte[] valueBytes = fs[i].toCompletableFuture().join();
                if (valueBytes != null) {
                    values.add((String) valueSerializer.deserialize(valueBytes));
                }
            }
        } finally {
            // The native connection is the factory's shared one: auto flush goes back on and whatever
            // other threads buffered meanwhile is flushed, or those commands wait unsent.
            if (commands != null) {
                commands.setAutoFlushCommands(true);
                commands.flushCommands();
            }
            // Released with the same non-transactional flag used to obtain the connection.
            if (connection != null) {
                RedisConnectionUtils.releaseConnection(connection, connectionFactory, false);
            }
        }
        if(result || !values.isEmpty()) {
            return values;
        } else {
            throw new TimeoutException("lpoplist timeout");
        }
    }

    /**
     * Tail-end counterpart of lpoplist: up to n RPOPs, same timeout, null and error rules.
     */
    public List<String> rpoplist(StringRedisTemplate redisTemplate, String key, int n, int timeout) throws TimeoutException {
        List<String> values = new ArrayList<>();
        String clsName = redisTemplate.getClass().getName();
        if(clsName.contains("StringMemRedisTemplate")) {
            for(int i=0; i<n; i++) {
                String value = redisTemplate.opsForList().rightPop(key);
                if(value == null) {
                    break;
                }
                values.add(value);
            }
            return values;
        }

        RedisSerializer keySerializer = redisTemplate.getKeySerializer();
        RedisSerializer valueSerializer = redisTemplate.getValueSerializer();
        byte[] keyBytes = keySerializer.serialize(key);
        RedisConnectionFactory connectionFactory = redisTemplate.getConnectionFactory();
        LettuceConnection connection = null;
        RedisClusterAsyncCommands<byte[], byte[]> commands = null;
        boolean result;
        try {
            // 通过RedisConnectionUtils直接获取连接，false 非事务的
            connection = (LettuceConnection) RedisConnectionUtils.getConnection(connectionFactory, false);
            commands = connection.getNativeConnection();
            commands.setAutoFlushCommands(false);
            RedisFuture<byte[]>[] fs = new RedisFuture[n];
            for(int i=0; i<n; i++) {
                fs[i] = commands.rpop(keyBytes);
            }
            // 刷新
            commands.flushCommands();
            result = LettuceFutures.awaitAll(timeout, TimeUnit.MILLISECONDS, fs);
            // Values are read once awaitAll returns, in the order sent: a callback per future
            // could still be running then, and its popped value would be lost. After a timeout the
            // replies already in are read too, as those pops have removed their values.
            for (int i = 0; i < n && fs[i].isDone(); i++) {
                byte[] valueBytes = fs[i].toCompletableFuture().join();
                if (valueBytes != null) {
                    values.add((String) valueSerializer.deserialize(valueBytes));
                }
            }
        } finally {
            // The native connection is the factory's shared one: auto flush goes back on and whatever
            // other threads buffered meanwhile is flushed, or those commands wait unsent.
            if (commands != null) {
                commands.setAutoFlushCommands(true);
                commands.flushCommands();
            }
            if (connection != null) {
                RedisConnectionUtils.releaseConnection(connection, connectionFactory, false);
            }
        }
        if(result || !values.isEmpty()) {
            return values;
        } else {
            throw new TimeoutException("rpoplist timeout");
        }
    }
}
