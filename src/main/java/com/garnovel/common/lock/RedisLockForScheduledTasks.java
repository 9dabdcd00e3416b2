/*
 * Lets only one of several instances run a scheduled task per interval: every instance builds the
 * same Redis key from a prefix plus the start time of the current interval, and the first to
 * create it wins. Class initialisation runs the feature probe first, and lock then picks an atomic
 * or a two-step set from that flag.
 */
package com.garnovel.common.lock;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 多实例定时任务锁：每个间隔时间段内只有一个实例能取得锁。
 * 锁的 key 为 lockKeyPrefix + 当前间隔的起始时间，锁的有效期为 2 倍间隔时间。
 */
public class RedisLockForScheduledTasks {
  private static Logger logger = LoggerFactory.getLogger(RedisLockForScheduledTasks.class);
  private StringRedisTemplate redisTemplate;
  private SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
  private String lockKeyPrefix;
  private int intervalSeconds; // 定时任务间隔时间, 比如定时任务的执行间隔是 30 秒, 间隔时间就是 30秒

  static {
    RedisFeatures.detect();
  }

  public RedisLockForScheduledTasks(StringRedisTemplate redisTemplate, String lockKeyPrefix, int intervalSeconds) {
    this.redisTemplate = redisTemplate;
    this.lockKeyPrefix = lockKeyPrefix;
    this.intervalSeconds = intervalSeconds;
  }

  /**
   * 获取多实例锁。如果在间隔时间内，成功获取到了锁，则返回 true
   * @return true, 获得当前间隔的锁定，false，其他实例取得了当前间隔的锁定。
   */
  public boolean lock() {
    String key = lockKeyPrefix + currentTimestamp();
    try {
      if (RedisFeatures.SUPPORT_SETIFABSENT_WITHTIME) {
        if (redisTemplate.opsForValue().setIfAbsent(
            key, "1", 2 * intervalSeconds, TimeUnit.SECONDS)) {
          return true;
        }
        return false;
      } else {
        if (!redisTemplate.opsForValue().setIfAbsent(key, "1")) {
          return false;
        }
        // The TTL only cleans up old keys, because each new interval already produces a fresh key.
        redisTemplate.expire(key, 2 * intervalSeconds, TimeUnit.SECONDS);
        return true;
      }
    } catch (Exception e) {
      logger.error("redis lock exception, key={}, exception = {}", key, e.getMessage());
    }
    return false;
  }

  /**
   * 要求在intervalseconds的整数倍上，例如统计是5分钟一次，这里要能整除300
   */
  private String currentTimestamp() {
    long timeMillis = System.currentTimeMillis();
    int intervalMilliSeconds = intervalSeconds * 1000;
    // Floors epoch time to a whole interval; e.g. 1,000,047,000 ms with a 30 s interval gives
    // 1,000,020,000, so every instance in that window builds the same key. A zero intervalSeconds
    // throws here, and lock catches that and returns false.
    long adjusted = (timeMillis / intervalMilliSeconds) * intervalMilliSeconds;
    return df.format(adjusted);
  }
}
