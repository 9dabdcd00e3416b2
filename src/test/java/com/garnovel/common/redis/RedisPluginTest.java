/*
 * Sends the redis.* flow operations through BpeEngine to a local Redis and compares results with
 * direct StringRedisTemplate reads. It then tests the helper's pipelined list pops and the
 * scheduled-task lock. call() builds each request from name and value pairs, and v() reads one
 * field after asserting a zero retCode. Keys carry a random prefix per test instance, and the
 * engine puts the service id in front unless told not to. The direct reads therefore rebuild that
 * prefix.
 */
package com.garnovel.common.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.garnovel.common.bpe.BpeEngine;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.lock.RedisLockForScheduledTasks;

import io.lettuce.core.RedisClient;
import io.lettuce.core.ScriptOutputType;
import io.lettuce.core.api.StatefulRedisConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * D3 and I5 on the redis-server at 127.0.0.1:6379 (README, "Servers the tests need"): the
 * "redis.*" operations through the BPE engine, the pipelined pop, the scheduled-task lock.
 */
@SpringBootTest(classes = RedisPluginTest.App.class, properties = {
    "krpc.service.interfaceName=com.garnovel.common.redis.RedisPluginTest$Svc",
    "bpe.enabled=true",
    "junit.packageName=com.garnovel.common.redis",
    "bpe.db.enabled=false", "bpe.rest.enabled=false", "bpe.webc.enabled=false",
    "spring.redis.host=127.0.0.1",
    "spring.redis.port=6379",
    "spring.redis.timeout=2000",
})
class RedisPluginTest {

  /** The served krpc service; only its id is read (the key prefix). */
  public interface Svc {
    /**
     * The krpc.service.interfaceName property names this interface, and the keys test asserts
     * EnvGlobal.globalServiceId ends up equal to this value.
     */
    int serviceId = 812;
  }

  @SpringBootConfiguration
  @EnableAutoConfiguration(excludeName = {
      "org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration",
      "org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration"})
  static class App {
    /** No MongoDB here: a bean named "mb" keeps BPE's Mongo plugin out. */
    @Bean
    Object mb() {
      return new Object();
    }
  }

  @Autowired
  BpeEngine engine;

  @Autowired
  StringRedisTemplate redis;

  @Autowired
  RedisTemplateHelper helper;

  /** Keys of this run, so parallel runs on the same server do not meet. */
  final String k = "t" + UUID.randomUUID().toString().substring(0, 8) + "_";

  // Takes alternating names and values. With an odd count, the last name has no value and the read
  // past the array end throws; a name that is not a String fails the cast.
  FlowRes call(String name, Object... kv) {
    FlowReq req = new FlowReq();
    for (int i = 0; i < kv.length; i += 2) {
      req.append((String) kv[i], kv[i + 1]);
    }
    return engine.receiveMessage(name, req);
  }

  Object v(FlowRes res, String key) {
    // On failure the message lists the response's data values, so the output of the failing call
    // is visible.
    assertThat(res.retCode()).as("retCode of %s", res.data().values()).isZero();
    return res.data().v(key);
  }

  @Test
  void d3_keysAndTheServiceIdPrefix() {
    assertThat(call("redis.set", "key", k + "a", "value", "v1").retCode()).isZero();
    assertThat(v(call("redis.get", "key", k + "a"), "value")).isEqualTo("v1");
    // The engine wrote under the service id, an underscore and the key, for example 812_ followed
    // by k and "a"; this direct read rebuilds that name.
    assertThat(redis.opsForValue().get(EnvGlobal.globalServiceId + "_" + k + "a")).isEqualTo("v1");
    assertThat(EnvGlobal.globalServiceId).isEqualTo(Svc.serviceId);
    // With addServiceIdPrefix false, the key is stored exactly as given, which the raw read below
    // checks.
    call("redis.set", "key", k + "raw", "value", "r", "addServiceIdPrefix", false);
    assertThat(redis.opsForValue().get(k + "raw")).isEqualTo("r");

    // A key that was never set gives -833, and an empty key gives -832. The same -833 comes back
    // from setex on a missing key and from the second delete below.
    assertThat(call("redis.get", "key", k + "none").retCode()).isEqualTo(-833);
    assertThat(call("redis.get", "key", "").retCode()).isEqualTo(-832);
    assertThat(v(call("redis.exists", "key", k + "a"), "exist")).isEqualTo(1);
    assertThat(v(call("redis.getset", "key", k + "a", "newValue", "v2"), "oldValue")).isEqualTo("v1");
    assertThat(call("redis.setnx", "key", k + "a", "value", "x").retCode()).isEqualTo(-850);
    assertThat(call("redis.setex", "key", k + "none", "value", "x").retCode()).isEqualTo(-833);
    assertThat(call("redis.setex", "key", k + "a", "value", "v3", "expireSeconds", 100).retCode()).isZero();
    // The TTL of 100 was set just before; the range allows for elapsed time and whole-second
    // rounding.
    assertThat((long) v(call("redis.getexpire", "key", k + "a"), "secondsLeft")).isBetween(90L, 100L);
    // An absolute expiry 500 seconds ahead in epoch seconds, so the remaining time read next is
    // close to 500.
    long at = System.currentTimeMillis() / 1000 + 500;
    assertThat(call("redis.expireat", "key", k + "a", "expireAt", at).retCode()).isZero();
    assertThat((long) v(call("redis.getexpire", "key", k + "a"), "secondsLeft")).isBetween(490L, 500L);

    // Counter trace: incr from nothing gives 1, then +10 gives 11, -3 gives 8, and -1 gives 7.
    assertThat(v(call("redis.incr", "key", k + "n"), "value")).isEqualTo(1L);
    assertThat(v(call("redis.incrby", "key", k + "n", "step", 10), "value")).isEqualTo(11L);
    assertThat(v(call("redis.decrby", "key", k + "n", "step", 3), "value")).isEqualTo(8L);
    assertThat(v(call("redis.decr", "key", k + "n"), "value")).isEqualTo(7L);

    assertThat(call("redis.delete", "key", k + "n").retCode()).isZero();
    assertThat(call("redis.delete", "key", k + "n").retCode()).isEqualTo(-833);
    // Deleting a list of keys succeeds even when one of them does not exist.
    assertThat(call("redis.deletekeys", "keys", List.of(k + "a", k + "none")).retCode()).isZero();
    assertThat(v(call("redis.exists", "key", k + "a"), "exist")).isEqualTo(0);
  }

  @Test
  void d3_hash() {
    String h = k + "h";
    assertThat(call("redis.hset", "key", h, "field", "f1", "value", "1").retCode()).isZero();
    // Map values need not be strings: the integer 2 is read back below as the string "2".
    assertThat(call("redis.hmset", "key", h, "entries", Map.of("f2", 2, "f3", "c")).retCode()).isZero();
    assertThat(v(call("redis.hget", "key", h, "field", "f2"), "value")).isEqualTo("2");
    assertThat(v(call("redis.hexists", "key", h, "field", "f3"), "exist")).isEqualTo(1);
    assertThat(call("redis.hsetnx", "key", h, "field", "f1", "value", "9").retCode()).isEqualTo(-852);
    // f1 holds "1", so adding 4 gives 5, returned as a long.
    assertThat(v(call("redis.hincrby", "key", h, "field", "f1", "step", 4), "value")).isEqualTo(5L);
    assertThat((Map<Object, Object>) v(call("redis.hgetall", "key", h), "values"))
        .isEqualTo(Map.of("f1", "5", "f2", "2", "f3", "c"));
    assertThat((Map<Object, Object>) v(call("redis.hmget", "key", h, "fields", List.of("f1", "fx")), "values"))
        .containsEntry("f1", "5").containsEntry("fx", null);
    assertThat((List<Object>) v(call("redis.hkeys", "key", h), "fields")).containsExactlyInAnyOrder("f1", "f2", "f3");
    assertThat((List<Object>) v(call("redis.hvals", "key", h), "values")).containsExactlyInAnyOrder("5", "2", "c");
    assertThat(call("redis.hdel", "key", h, "fields", List.of("f2", "f3")).retCode()).isZero();
    assertThat(v(call("redis.hlen", "key", h), "len")).isEqualTo(1L);
    // An empty value is rejected with -832, the same code as the empty key in the keys test.
    assertThat(call("redis.hset", "key", h, "field", "f1", "value", "").retCode()).isEqualTo(-832);
  }

  @Test
  void d3_set() {
    String a = k + "sa", b = k + "sb";
    // Sets a = {1,2,3} and b = {2,3,4} give intersection {2,3}, a union of four members, and a
    // minus b = {1}.
    assertThat(v(call("redis.sadd", "key", a, "values", List.of("1", "2", "3")), "count")).isEqualTo(3L);
    call("redis.sadd", "key", b, "values", List.of("2", "3", "4"));
    assertThat(v(call("redis.sismember", "key", a, "value", "2"), "existed")).isEqualTo(1);
    assertThat((List<Object>) v(call("redis.sinter", "keys", List.of(a, b)), "values")).containsExactlyInAnyOrder("2", "3");
    assertThat((List<Object>) v(call("redis.sunion", "keys", List.of(a, b)), "values")).hasSize(4);
    assertThat((List<Object>) v(call("redis.sdiff", "keys", List.of(a, b)), "values")).containsExactly("1");
    // sinter with a single key, and sinterstore without desKey, both fail with -851.
    assertThat(call("redis.sinter", "keys", List.of(a)).retCode()).isEqualTo(-851);
    assertThat(call("redis.sinterstore", "keys", List.of(a, b)).retCode()).isEqualTo(-851);
    assertThat(v(call("redis.sinterstore", "keys", List.of(a, b), "desKey", k + "si"), "count")).isEqualTo(2L);
    assertThat(v(call("redis.sunionstore", "keys", List.of(a, b), "desKey", k + "su"), "count")).isEqualTo(4L);
    assertThat(v(call("redis.sdiffstore", "keys", List.of(a, b), "desKey", k + "sd"), "count")).isEqualTo(1L);
    // Moving 1 into b makes it {1,2,3,4}. srem of 4 and the absent 9 removes one member,
    // srandmember then draws 2, and after spop takes one, scard is 2.
    assertThat(v(call("redis.smove", "srcKey", a, "desKey", b, "value", "1"), "count")).isEqualTo(1);
    assertThat(v(call("redis.srem", "key", b, "values", List.of("4", "9")), "count")).isEqualTo(1L);
    assertThat((List<Object>) v(call("redis.srandmember", "key", b, "count", 2), "values")).hasSize(2);
    List<?> popped = (List<Object>) v(call("redis.spop", "key", b), "values");
    assertThat(popped).hasSize(1);
    assertThat(v(call("redis.scard", "key", b), "count")).isEqualTo(2L);
    assertThat((List<Object>) v(call("redis.smembers", "key", b), "values")).doesNotContainAnyElementsOf(popped);
  }

  @Test
  void d3_listWithThePipelinedPop() {
    String l = k + "l";
    // List trace: rpush gives a b c d e, and lpush puts y then z at the head, giving z y a b c d
    // e.
    assertThat(v(call("redis.rpush", "key", l, "values", List.of("a", "b", "c", "d", "e")), "len")).isEqualTo(5L);
    assertThat(v(call("redis.lpush", "key", l, "values", List.of("y", "z")), "len")).isEqualTo(7L);
    assertThat((List<Object>) v(call("redis.lrange", "key", l, "startIndex", 0, "endIndex", 2), "values"))
        .containsExactly("z", "y", "a");
    assertThat(v(call("redis.lindex", "key", l, "index", -1), "value")).isEqualTo("e");
    // Index 1 is y, so the list becomes z Y a b c d e, and the two pops below remove z and e.
    assertThat(call("redis.lset", "key", l, "index", 1, "value", "Y").retCode()).isZero();
    assertThat(v(call("redis.lpop", "key", l), "value")).isEqualTo("z");
    assertThat(v(call("redis.rpop", "key", l), "value")).isEqualTo("e");
    // lpushx on a missing key pushes nothing and returns length 0.
    assertThat(v(call("redis.lpushx", "key", k + "none", "value", "x"), "len")).isEqualTo(0L);
    assertThat(v(call("redis.rpushx", "key", l, "value", "a"), "len")).isEqualTo(6L);
    // After rpushx the list is Y a b c d a; count 0 removes every a, leaving Y b c d.
    assertThat(v(call("redis.lrem", "key", l, "count", 0, "value", "a"), "count")).isEqualTo(2L);
    // d moves to l2, leaving Y b c, and ltrim 0..1 keeps Y b.
    assertThat(v(call("redis.rpoplpush", "srcKey", l, "desKey", k + "l2"), "value")).isEqualTo("d");
    assertThat(call("redis.ltrim", "key", l, "startIndex", 0, "endIndex", 1).retCode()).isZero();
    assertThat(v(call("redis.llen", "key", l), "len")).isEqualTo(2L);

    // LPOPs sent in one flush; an exhausted list gives fewer values than asked for
    call("redis.rpush", "key", l, "values", List.of("c", "d", "e"));
    // The list is now Y b c d e, so three left pops take Y, b and c.
    FlowRes res = call("redis.lpoplist", "key", l, "count", 3);
    assertThat(res.nls("values")).containsExactly("Y", "b", "c");
    // Only d and e remain, so asking for 5 returns e then d, with count 2.
    res = call("redis.rpoplist", "key", l, "count", 5);
    assertThat(res.nls("values")).containsExactly("e", "d");
    assertThat(res.i("count")).isEqualTo(2);
    // later commands on the shared connection are still sent at once
    long t0 = System.nanoTime();
    assertThat(call("redis.set", "key", k + "after", "value", "1").retCode()).isZero();
    assertThat(redis.opsForValue().get(EnvGlobal.globalServiceId + "_" + k + "after")).isEqualTo("1");
    // Allows one second for the set and the direct read together.
    assertThat((System.nanoTime() - t0) / 1_000_000).isLessThan(1000);
  }

  /** The helper's own timeout: a service calls the redisTemplateHelper bean with its own wait. */
  @Test
  void d3_pipelinedPopKeepsWhatItPoppedBeforeATimeout() throws Exception {
    String l = k + "slow";
    // 20000 values, v0 to v19999. The asserts require the helper to be stopped partway through
    // them by the stall.
    List<String> items = IntStream.range(0, 20000).mapToObj(i -> "v" + i).collect(Collectors.toList());
    // The stall runs on a separate Lettuce connection, apart from the template's connection used
    // by the helper.
    RedisClient client = RedisClient.create("redis://127.0.0.1:6379");
    ExecutorService pool = Executors.newSingleThreadExecutor();
    try (StatefulRedisConnection<String, String> other = client.connect()) {
      // Runs once with left pops and once with right pops, deleting and refilling the list before
      // each round.
      for (boolean left : new boolean[] {true, false}) {
        redis.delete(l);
        redis.opsForList().rightPushAll(l, items);
        // once the first pops have run, a script holds the server for two seconds
        Future<Long> stall = pool.submit(() -> {
          // Spins until the length drops below 20000, that is, until the helper's first pops have
          // reached the server.
          while (other.sync().llen(l) == items.size()) {
          }
          // Times are in microseconds: seconds times 1,000,000 plus the microsecond part. The end
          // is set 2,000,000 later, and the script loops on TIME until it passes that point.
          return other.sync().eval("local t = redis.call('TIME') local e = t[1] * 1000000 + t[2] + 2000000 "
              + "repeat t = redis.call('TIME') until t[1] * 1000000 + t[2] > e return 1", ScriptOutputType.INTEGER);
        });
        // The helper gets its own wait of 1000 for the pops; the stall keeps the server busy
        // beyond that.
        List<String> got = left ? helper.lpoplist(redis, l, items.size(), 1000) : helper.rpoplist(redis, l, items.size(), 1000);
        // Waits up to 30 seconds for the script to finish, so the next round starts with the
        // server free.
        stall.get(30, TimeUnit.SECONDS);
        List<String> order = new ArrayList<>(items);
        if (!left) {
          Collections.reverse(order);
        }
        // The result must be a non-empty prefix of the pop order. For example, 5000 values
        // returned must be v0..v4999 for left pops, or v19999 down to v15000 for right pops.
        assertThat(got).isNotEmpty().hasSizeLessThan(items.size()).isEqualTo(order.subList(0, got.size()));
      }
    } finally {
      pool.shutdownNow();
      client.shutdown();
    }
  }

  @Test
  void d3_sortedSet() {
    String z = k + "z";
    // Scores are a=1, b=2, c=3, d=4; zincrby raises a to 3.5, so ascending order is b c a d.
    assertThat(v(call("redis.zadd", "key", z, "values", Map.of("a", 1, "b", 2, "c", 3, "d", 4)), "count")).isEqualTo(4L);
    assertThat(v(call("redis.zscore", "key", z, "member", "b"), "score")).isEqualTo(2.0);
    assertThat(v(call("redis.zincrby", "key", z, "member", "a", "increment", 2.5), "score")).isEqualTo(3.5);
    assertThat(v(call("redis.zcard", "key", z), "len")).isEqualTo(4L);
    // Scores from 2 to 3.5 inclusive cover b, c and a.
    assertThat(v(call("redis.zcount", "key", z, "min", 2, "max", 3.5), "count")).isEqualTo(3L);
    assertThat(((Map<Object, Object>) v(call("redis.zrange", "key", z, "start", 0, "stop", -1), "values")).keySet())
        .containsExactly("b", "c", "a", "d");
    assertThat(((Map<Object, Object>) v(call("redis.zrevrange", "key", z, "start", 0, "stop", 1), "values")).keySet())
        .containsExactly("d", "a");
    // Scores 3..4 hold c, a and d in that order, and offset 1 skips c.
    assertThat((Map<Object, Object>) v(call("redis.zrangebyscore", "key", z, "min", 3, "max", 4, "offset", 1, "count", 5), "values"))
        .isEqualTo(Map.of("a", 3.5, "d", 4.0));
    // Going down from score 3 to 0 gives c, then b.
    assertThat(((Map<Object, Object>) v(call("redis.zrevrangebyscore", "key", z, "min", 0, "max", 3), "values")).keySet())
        .containsExactly("c", "b");
    // a is third by ascending score (rank 2) and second from the top (rank 1).
    assertThat(v(call("redis.zrank", "key", z, "member", "a"), "rank")).isEqualTo(2L);
    assertThat(v(call("redis.zrevrank", "key", z, "member", "a"), "rank")).isEqualTo(1L);
    assertThat(v(call("redis.zrem", "key", z, "members", List.of("d", "x")), "count")).isEqualTo(1L);
    // With d removed, rank 0 is b, and score 3 is c, so after these two calls only a is left.
    assertThat(v(call("redis.zremrangebyrank", "key", z, "start", 0, "stop", 0), "count")).isEqualTo(1L);
    assertThat(v(call("redis.zremrangebyscore", "key", z, "min", 3, "max", 3), "count")).isEqualTo(1L);
    call("redis.zadd", "key", k + "lex", "values", Map.of("x", 0, "y", 0, "z", 0));
    // All members share score 0, so the lex range from y to z returns y and z in that order.
    assertThat((List<Object>) v(call("redis.zrangebylex", "key", k + "lex", "min", "y", "max", "z"), "members"))
        .containsExactly("y", "z");
  }

  @Test
  void d3_geo() {
    String g = k + "g";
    assertThat(v(call("redis.gadd", "key", g, "lon", 116.397, "lat", 39.909, "location", "beijing"), "count")).isEqualTo(1L);
    // This point is refused with -837; later, gdist with an unknown member gives -854.
    assertThat(call("redis.gadd", "key", g, "lon", -73.9, "lat", 40.7, "location", "ny").retCode()).isEqualTo(-837);
    List<Map<String, Object>> list = List.of(Map.of("location", "tianjin", "lon", 117.2, "lat", 39.13),
        Map.of("location", "shanghai", "lon", 121.47, "lat", 31.23));
    assertThat(v(call("redis.gaddlist", "key", g, "list", list), "count")).isEqualTo(2L);
    // The Beijing to Tianjin distance is checked only within a 100 to 130 km band.
    assertThat((double) v(call("redis.gdist", "key", g, "location1", "beijing", "location2", "tianjin", "unit", "km"), "value"))
        .isBetween(100.0, 130.0);
    assertThat(call("redis.gdist", "key", g, "location1", "beijing", "location2", "nowhere").retCode()).isEqualTo(-854);
    FlowRes pos = call("redis.gpos", "key", g, "location", "beijing");
    assertThat((double) v(pos, "lon")).isCloseTo(116.397, org.assertj.core.data.Offset.offset(0.001));
    // An unknown member is dropped from the position list instead of appearing as an entry.
    assertThat((List<Object>) v(call("redis.gposlist", "key", g, "locations", List.of("beijing", "nowhere")), "list")).hasSize(1);
    assertThat((String) v(call("redis.ghash", "key", g, "location", "beijing"), "value")).startsWith("wx4g");
    assertThat(((Map<Object, Object>) v(call("redis.ghashlist", "key", g, "locations", List.of("beijing", "shanghai")), "map")))
        .containsOnlyKeys("beijing", "shanghai");
    FlowRes near = call("redis.gradius", "key", g, "lon", 116.4, "lat", 39.9, "radius", 200, "unit", "km");
    List<?> found = (List<Object>) v(near, "list");
    // Within 200 km, Beijing comes before Tianjin, and Shanghai falls outside the radius.
    assertThat(found.stream().map(m -> ((Map<Object, Object>) m).get("location"))).containsExactly("beijing", "tianjin");
    assertThat(v(call("redis.gremove", "key", g, "location", "beijing"), "count")).isEqualTo(1L);
    assertThat(v(call("redis.gremovelist", "key", g, "locations", List.of("tianjin", "shanghai")), "count")).isEqualTo(2L);
  }

  @Test
  void i5_lockHasOneWinnerPerInterval() throws Exception {
    String prefix = k + "lock_";
    // start just after an interval boundary, so all calls fall in one interval
    while (System.currentTimeMillis() % 2000 > 200) {
      // Sleeps in 20 ms steps until the time modulo 2000 is at most 200. At 3,900 ms past a
      // multiple the loop keeps sleeping; at 4,150 the remainder is 150 and it stops.
      Thread.sleep(20);
    }
    ExecutorService pool = Executors.newFixedThreadPool(5);
    try {
      // Each call builds a new lock object, so each run of this list gives five fresh competitors
      // on the same prefix.
      List<Callable<Boolean>> instances = IntStream.range(0, 5)
          .mapToObj(i -> (Callable<Boolean>) () -> new RedisLockForScheduledTasks(redis, prefix, 2).lock())
          .collect(Collectors.toList());
      // invokeAll starts all five on the five-thread pool and waits for them; get() turns any
      // failure into an unchecked exception.
      List<Boolean> won = pool.invokeAll(instances).stream().map(f -> get(f)).collect(Collectors.toList());
      assertThat(won).containsOnlyOnce(true);
      // There is one key for the interval, with a remaining life of three to four seconds.
      assertThat(redis.keys(prefix + "*")).hasSize(1)
          .allSatisfy(key -> assertThat(redis.getExpire(key)).isBetween(3L, 4L));

      // Two seconds later the first key is still live, yet the next round must again produce
      // exactly one winner.
      Thread.sleep(2000);
      won = pool.invokeAll(instances).stream().map(f -> get(f)).collect(Collectors.toList());
      assertThat(won).containsOnlyOnce(true);
    } finally {
      pool.shutdown();
    }
  }

  // Wraps the checked exceptions of Future.get so the call fits inside a stream map.
  static boolean get(Future<Boolean> f) {
    try {
      return f.get();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
