/*
 * Detects once, by reflection, whether Spring Data Redis offers setIfAbsent with an expiry, so
 * lock code can choose one atomic call over a set followed by expire.
 */
package com.garnovel.common.lock;

import java.lang.reflect.Method;

/**
 * 检测 {@link org.springframework.data.redis.core.ValueOperations#setIfAbsent(java.lang.Object, java.lang.Object, long, java.util.concurrent.TimeUnit)}
 * 方法是否存在。
 * 不存在时，加锁后需要显式设置锁的到期时间。
 */
public class RedisFeatures {
  public static boolean SUPPORT_SETIFABSENT_WITHTIME = false;

  public static void detect() {
    try {
      Class cls = Class.forName("org.springframework.data.redis.core.ValueOperations");
      Method[] ms = cls.getDeclaredMethods();
      for (Method m : ms) {
        // Any four-parameter setIfAbsent sets the flag; a missing class is swallowed and leaves
        // the flag false.
        if (m.getName().equals("setIfAbsent") && m.getParameterCount() == 4) {
          SUPPORT_SETIFABSENT_WITHTIME = true;
        }
      }
    } catch (Throwable th) {
    }
  }
}
