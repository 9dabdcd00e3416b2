/*
 * Exposes Redis string, hash, set, list, sorted-set and geo commands as named flow services. Each
 * command is a private handler that reads fields from a FlowReq and returns a FlowRes, and
 * handlers are dispatched by reflection. init builds a worker pool, resolves the Redis template
 * beans and registers every one-argument FlowReq-to-FlowRes method under a lowercased lookup name.
 * service queues each call onto that pool, enforces a queue-wait deadline, completes a future and
 * may hand recoverable failures to a Retrier through a RetryTask naming this bean and doRetry.
 * Queue-full rejections are counted between dumps and reported through dump metrics, an alarm and
 * healthCheck.
 */
package com.garnovel.common.bpe.plugin;

import com.garnovel.common.bpe.FlowMap;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.ServicePlugin;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.lock.RedisFeatures;
import com.garnovel.common.redis.RedisTemplateHelper;
import com.garnovel.common.retry.Retrier;
import com.garnovel.common.retry.RetryTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import krpc.common.AlwaysCallerRunsPolicy;
import krpc.common.NamedThreadFactory;
import krpc.common.OOMDetector;
import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;
import krpc.rpc.util.IpUtils;
import krpc.rpc.util.TypeSafe;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.geo.Circle;
import org.springframework.data.geo.Distance;
import org.springframework.data.geo.GeoResult;
import org.springframework.data.geo.GeoResults;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.RedisGeoCommands;
import org.springframework.data.redis.connection.RedisZSetCommands;
import org.springframework.data.redis.core.DefaultTypedTuple;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;

/**
 * Set threads, maxThreads, queueSize and template before init runs, because init reads them once
 * to size the pool and pick the template bean; later changes do not resize the pool.
 * autoAddServiceIdPrefix, by contrast, is read by prefix on every call.
 */
public class RedisServicePlugin implements ServicePlugin, BeanNameAware, ApplicationContextAware, HealthPlugin, DumpPlugin {
    private static final Logger log = LoggerFactory.getLogger(RedisServicePlugin.class);
    /**
     * Static, so every instance of this class shares it. Each init puts the same Method objects
     * under the same lowercased names, and serviceInPool looks handlers up by the part of the
     * lookup name after its first dot.
     */
    private static final Map<String, Method> messageMap = new HashMap<>();

    /**
     * Plain string concatenation of the global service id and a literal suffix, used as the alarm
     * id by both dump and healthCheck.
     */
    String alarmId = EnvGlobal.globalServiceId + "905";

    /**
     * Per-instance list of beanName.methodName entries, both parts lowercased, filled by
     * initMethodNames and handed out directly by getLookupNames.
     */
    private final List lookUpList = new ArrayList();
    String beanName = "redis";
    /**
     * Zero or negative means init replaces it with processors * 8.
     */
    int threads = 0;
    /**
     * init raises this to threads when it is smaller, so the default 0 ends up equal to threads.
     */
    int maxThreads = 0;
    /**
     * Capacity of the bounded work queue; once it is full and the pool is at maxThreads, new tasks
     * are rejected and run on the caller thread, which service reports as a failure.
     */
    int queueSize = 10000;
    String template;
    boolean autoAddServiceIdPrefix = true;
    boolean migrateKey = false;
    ApplicationContext ctx;
    NamedThreadFactory threadFactory;
    ThreadPoolExecutor pool;
    StringRedisTemplate redisTemplate;
    RedisTemplateHelper redisTemplateHelper;
    String localIp = IpUtils.localIp();

    /**
     * Rejections since the last dump; dump reads and resets it to zero.
     */
    AtomicInteger queueFullErrorCount = new AtomicInteger();
    /**
     * Count from the most recent dump, kept so healthCheck can report it between dumps.
     */
    AtomicInteger lastQueueFullErrorCount = new AtomicInteger();
    /**
     * Written by pool threads and read by dump on another thread, hence volatile; it holds only
     * the latest queue wait in microseconds, not an average.
     */
    volatile long lastWaitMicros = 0;
    /**
     * Injected from spring.redis.timeout with 1000 as fallback; adjustReqTimeout applies it to
     * requests whose timeout was not already changed.
     */
    @Value("${spring.redis.timeout:1000}")
    int defaultTimeout = 1000;

    @Autowired
    Retrier retrier;

    @Override
    public void setBeanName(String s) {
        this.beanName = s;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.ctx = applicationContext;
    }

    /**
     * Lets the context be set outside Spring's ApplicationContextAware callback; init dereferences
     * ctx, so it must be set before init.
     */
    public void setCtx(ApplicationContext ctx) {
        this.ctx = ctx;
    }

    public void setRetrier(Retrier retrier) {
        this.retrier = retrier;
    }

    @PostConstruct
    public void init() {
        // Example: with 4 available processors and threads left at 0, the pool gets 32 core
        // threads and maxThreads becomes 32.
        int processors = Runtime.getRuntime().availableProcessors();
        if (threads <= 0) {
            threads = processors * 8;
        }
        if (maxThreads < threads) {
            maxThreads = threads;
        }
        this.threadFactory = new NamedThreadFactory("bpe_redis_pool_" + beanName);
        // A ThreadPoolExecutor with a bounded queue only adds threads beyond core once the queue
        // is full. Threads above core idle out after 60 seconds. Whatever still cannot be accepted
        // goes to AlwaysCallerRunsPolicy, whose caller-thread execution service detects by thread
        // id.
        this.pool = new ThreadPoolExecutor(threads, maxThreads, 60, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queueSize), threadFactory, AlwaysCallerRunsPolicy.instance);
        // Starts all core threads now so the first requests do not wait for thread creation.
        this.pool.prestartAllCoreThreads();

        // An unset or empty template name falls back to the bean named stringRedisTemplate.
        if (this.template == null || this.template.isEmpty()) {
            this.template = "stringRedisTemplate";
        }
        // The cast throws ClassCastException if the named bean is not a StringRedisTemplate, and
        // getBean throws if no bean has that name, so init fails fast on bad configuration.
        redisTemplate = (StringRedisTemplate) ctx.getBean(this.template);
        // The helper is used only by lpoplist and rpoplist.
        redisTemplateHelper = (RedisTemplateHelper) ctx.getBean("redisTemplateHelper");
        if (!autoAddServiceIdPrefix) {
            migrateKey = false;
        }
        // Runs after beanName is known, because Spring calls setBeanName before @PostConstruct,
        // and the lookup names embed the bean name.
        initMethodNames();
        log.info("bpe redis inited, name=" + beanName);
    }

    void initMethodNames() {
        // Example: bean "redis" and method hGetAll give the lookup name "redis.hgetall" and the
        // messageMap key "hgetall".
        String loweredBeanName = beanName.toLowerCase();
        Class clazz = RedisServicePlugin.class;
        Method[] methods = clazz.getDeclaredMethods();
        for (Method m : methods) {
            Class[] parameterTypes = m.getParameterTypes();
            // Skips methods that take other than one argument, such as the two-argument incrBy
            // overload, zrangeIsRev and doRetry; those stay internal helpers.
            if (parameterTypes.length != 1) {
                continue;
            }
            // Keeps a method only if FlowReq can be passed as its parameter and a FlowRes fits its
            // declared return type. Helpers such as hValidate and commonSetValidate also match, so
            // they become lookup names too.
            if (!parameterTypes[0].isAssignableFrom(FlowReq.class) ||
                    !m.getReturnType().isAssignableFrom(FlowRes.class)) {
                continue;
            }
            String loweredMethodName = m.getName().toLowerCase();
            // Only the lowercased name is stored, and serviceInPool does not lowercase its input,
            // so callers must pass the lowered form.
            messageMap.put(loweredMethodName, m);
            lookUpList.add(loweredBeanName + "." + loweredMethodName);
        }
    }

    /**
     * shutdown lets queued tasks finish, waiting up to 5 seconds. The pool is kept, so a call
     * after close gets -622 and dump still reads it.
     */
    @Override
    @PreDestroy
    public void close() {
        if (pool != null) {
            pool.shutdown();
            boolean ok;
            try {
                // Interruption or any other exception while waiting is treated as a failed stop;
                // the result is only logged.
                ok = pool.awaitTermination(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                ok = false;
            }
            log.info("redis pool stopped, stop result={}", ok);
        }
    }

    @Override
    public void adjustReqTimeout(String lookupName, FlowReq req) {
        // A timeout the caller set explicitly wins over the configured default.
        if (req.isTimeoutChanged()) {
            return;
        }

        int timeout = defaultTimeout;
        // A default of zero or less leaves the request's own timeout untouched.
        if (timeout > 0) {
            req.setTimeout(timeout);
        }
    }

    @Override
    public CompletableFuture<FlowRes> service(String lookupName, FlowReq req) {
        CompletableFuture<FlowRes> future = new CompletableFuture<>();

        // Trace context, start time and caller thread id are captured on the calling thread before
        // hand-off, because the task may run on a pool thread that has none of them.
        final TraceContext traceContext = Trace.currentContext();
        final long t1 = System.nanoTime() / 1000;
        final long callerThreadId = Thread.currentThread().getId();

        // Every branch of the task completes the future exactly once and passes its result code to
        // submitRetry before completing.
        pool.execute(new Runnable() {
            @Override
            public void run() {
                int retCode;

                long threadId = Thread.currentThread().getId();
                // running on the caller thread means the pool rejected the task
                if (threadId == callerThreadId) {
                    if (!pool.isShutdown()) {
                        queueFullErrorCount.incrementAndGet();
                        retCode = -823;//arraypool full
                    } else {
                        retCode = -622;
                    }
                    FlowRes res = FlowRes.failed(retCode);
                    // Rejected calls also go through submitRetry, so a full queue can still be
                    // retried later if the request carries wait seconds.
                    submitRetry(lookupName, req, res.retCode());
                    future.complete(res);
                    return;
                }

                // Microseconds spent queued, measured from t1 taken before pool.execute.
                long ts = (System.nanoTime() / 1000) - t1;
                lastWaitMicros = ts;

                // Clearing when no context was captured keeps a context left on this reused pool
                // thread by an earlier task from being attached to this call.
                if (traceContext != null) {//callerThreadId!=threadId
                    Trace.restoreContext(traceContext);
                    Trace.appendSpan("REDISQ", "WAIT", t1, "SUCCESS", ts);
                } else {
                    Trace.clearContext();
                }

                // The deadline is 90% of the request timeout, scaled by 1000 to compare with
                // microseconds. Example: timeout 1000 gives 1000*9/10*1000 = 900000 µs. Integer
                // division truncates, so timeout 15 gives 13000 µs. A call that waited that long
                // fails with -828 without touching Redis.
                if (ts >= req.getTimeout() * 9L / 10L * 1000L) {
                    FlowRes res = FlowRes.failed(-828);
                    submitRetry(lookupName, req, res.retCode());
                    future.complete(res);
                    return;
                }
                try {
                    FlowRes res = serviceInPool(lookupName, req);
                    submitRetry(lookupName, req, res.retCode());
                    future.complete(res);
                } catch (Throwable e) {
                    OOMDetector.detectOomException(e);
                    log.error("exception in serviceInPool", e);
                    FlowRes res = FlowRes.failed(-820);
                    submitRetry(lookupName, req, res.retCode());
                    future.complete(res);
                }

            }
        });

        // In the caller-runs case the future is already complete when returned; otherwise it
        // completes later on a pool thread.
        return future;
    }

    @Override
    public List<String> getLookupNames() {
        return lookUpList;
    }

    /**
     * Skips success, codes canRecover rejects and requests without waitSeconds; only the remaining
     * failures become retry tasks.
     */
    private void submitRetry(String lookupName, FlowReq req, int retCode) {
        if (retCode == 0) {
            return;
        }

        if (!canRecover(retCode)) {
            return;
        }

        int maxTimes = req.getMaxTimes();
        int[] waitSeconds = req.getWaitSeconds();
        if (waitSeconds == null) {
            return;
        }
        // The task names this bean and the doRetry method, and carries the same req, so a retry
        // replays the original request.
        RetryTask task = new RetryTask(this.beanName, "doRetry", lookupName, req);

        // Example: lookup name "redis.hgetall" gives retry queue name "redis_hgetall".
        String queueName = lookupName.replace(".", "_");
        task.setMaxTimes(maxTimes).setWaitSeconds(waitSeconds).setQueueName(queueName);
        retrier.submit(task);
    }

    /**
     * The seven listed codes are never retried. They include the argument-check codes the handlers
     * return and the set-if-absent conflict codes. Every other nonzero code, including -820, -823,
     * -828, -622, -700 and -802, counts as recoverable.
     */
    private boolean canRecover(int retCode) {
        if (retCode == -832 || retCode == -833 || retCode == -850 || retCode == -852
                || retCode == -837 || retCode == -851 || retCode == -854) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs the handler directly, bypassing the pool and the wait deadline. It returns 0 both on
     * success and on a code canRecover rejects, so only recoverable failures come back nonzero.
     */
    private int doRetry(String lookupName, FlowReq req) {
        //这里要外层传入的req,就是submitRetry的req
        FlowRes res = serviceInPool(lookupName, req);
        if (res.retCode() == 0) {
            return 0;
        } else if (!canRecover(res.retCode())) {
            return 0;
        } else {
            return res.retCode();
        }
    }

    private FlowRes serviceInPool(String lookupName, FlowReq req) {

        // Example: "redis.hgetall" gives "hgetall". With no dot, indexOf returns -1 and the whole
        // name is used.
        int p = lookupName.indexOf(".");
        String msgName = lookupName.substring(p + 1);

        final Method method = messageMap.get(msgName);
        if (method != null) {
            try {
                // Invoking a private method of this class from within the class passes Java's
                // reflective access check without setAccessible. Anything the handler throws
                // arrives wrapped in InvocationTargetException and becomes -820.
                FlowRes res = (FlowRes) method.invoke(this, req);
                return res;//service中有submitRetry，这里不重复操作
            } catch (Exception e) {
                log.error("call redisTemplate exception,e=" + e.getMessage(), e);
                return FlowRes.failed(-820);
            }
        } else {
            // A name not found in messageMap yields -700, which canRecover does not exclude.
            return FlowRes.failed(-700);
        }
    }

    /**
     * Prefixes a key with the global service id and an underscore. Example: id "100" and key
     * "user" give "100_user". A per-request addServiceIdPrefix value overrides
     * autoAddServiceIdPrefix in either direction.
     */
    String prefix(String key, FlowReq req) {
        // An empty key is returned unprefixed so each handler's isEmpty check still rejects it; a
        // prefixed empty key would look valid.
        if (key.isEmpty()) {
            return key;
        }
        Object addServiceIdPrefixInReq = req.v("addServiceIdPrefix");
        if (addServiceIdPrefixInReq != null) {
            boolean add = TypeSafe.anyToBool(addServiceIdPrefixInReq);
            if (add) {
                return EnvGlobal.globalServiceId + "_" + key;
            } else {
                return key;
            }
        } else {
            if (autoAddServiceIdPrefix) {
                return EnvGlobal.globalServiceId + "_" + key;
            } else {
                return key;
            }

        }
    }

    private FlowRes exists(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // Reports 1 or 0 rather than a boolean.
        return new FlowRes("exist", redisTemplate.hasKey(key) ? 1 : 0);
    }

    private FlowRes expireAt(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        long expireAt = req.l("expireAt");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // expireAt is read as epoch seconds and converted to milliseconds for Date. Example: 100
        // becomes new Date(100000).
        boolean ok = redisTemplate.expireAt(key, new Date(expireAt * 1000));
        if (ok) {
            return FlowRes.ok();
        } else {
            return FlowRes.failed(-833);
        }
    }

    private FlowRes getExpire(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // Redis reports -1 for a key without expiry and -2 for a missing key; both map to -833.
        long expire = redisTemplate.getExpire(key);//secs
        if (expire < 0) {
            return FlowRes.failed(-833);
        }
        // Example: 30 seconds left gives now in milliseconds plus 30000.
        long expireAt = System.currentTimeMillis() + expire * 1000;
        return new FlowRes("expireAt", expireAt, "secondsLeft", expire);
    }

    private FlowRes deleteKeys(FlowReq req) {
        List<String> keys = req.nls("keys");
        if (keys.size() == 0) {
            return FlowRes.failed(-832);
        }
        // Each key is prefixed the same way as single-key commands. The delete count is not
        // reported; the result is ok even if no key existed.
        List<String> newKeys = keys.stream().map(k -> prefix(k, req)).collect(Collectors.toList());
        long count = redisTemplate.delete(newKeys);
        return FlowRes.ok();
    }

    private FlowRes get(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // null means the key does not exist, reported as -833.
        String value = (String) redisTemplate.opsForValue().get(key);
        if (value == null) {
            return FlowRes.failed(-833);
        }
        return new FlowRes("value", value);
    }

    private FlowRes set(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        String value = req.ns("value");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        int expireSeconds = req.i("expireSeconds");
        // Zero or negative expireSeconds writes the value without a TTL.
        if (expireSeconds > 0) {
            redisTemplate.opsForValue().set(key, value, expireSeconds, TimeUnit.SECONDS);
        } else {
            redisTemplate.opsForValue().set(key, value);
        }
        return FlowRes.ok();
    }

    private FlowRes delete(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // false when the key did not exist, giving -833.
        boolean ok = redisTemplate.delete(key);
        if (ok) {
            return FlowRes.ok();
        } else {
            return FlowRes.failed(-833);
        }
    }


    private FlowRes incr(FlowReq req) {
        return incrBy(req, 1);
    }

    /**
     * Registered as "incrby"; the two-argument overload below does the work.
     */
    private FlowRes incrBy(FlowReq req) {
        return incrBy(req, req.i("step"));
    }

    private FlowRes decr(FlowReq req) {
        return incrBy(req, -1);
    }

    private FlowRes decrBy(FlowReq req) {
        // Example: step 5 becomes a delta of -5.
        return incrBy(req, -req.i("step"));
    }

    /**
     * Not a lookup name because it takes two arguments. Redis treats a missing key as 0 before
     * applying the delta, so incr on a new key returns 1.
     */
    private FlowRes incrBy(FlowReq req, long delta) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        return new FlowRes("value", redisTemplate.opsForValue().increment(key, delta));
    }

    private FlowRes getSet(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        String newValue = req.ns("newValue");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // oldValue is null when the key did not exist before.
        return new FlowRes("oldValue", redisTemplate.opsForValue().getAndSet(key, newValue));
    }

    private FlowRes setNx(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        String value = req.ns("value");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        long expireSeconds = req.l("expireSeconds");
        boolean ok;
        if (expireSeconds > 0) {
            // RedisFeatures decides whether a single set-if-absent-with-TTL call is available.
            if (RedisFeatures.SUPPORT_SETIFABSENT_WITHTIME) {
                ok = redisTemplate.opsForValue().setIfAbsent(key, value, expireSeconds, TimeUnit.SECONDS);
            } else {
                // Fallback issues two commands, and sets the TTL only when the write succeeded, so
                // an existing key's TTL is left alone.
                ok = redisTemplate.opsForValue().setIfAbsent(key, value);
                if (ok) {
                    redisTemplate.expire(key, expireSeconds, TimeUnit.SECONDS);
                }
            }
        } else {
            ok = redisTemplate.opsForValue().setIfAbsent(key, value);
        }
        if (ok) {
            return FlowRes.ok();
        } else {
            // -850 is in canRecover's list, so a lost set-if-absent race is never retried.
            return FlowRes.failed(-850);
        }
    }

    /**
     * Writes only when the key already exists; a missing key gives -833.
     */
    private FlowRes setEx(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        String value = req.ns("value");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        long expireSeconds = req.l("expireSeconds");
        boolean ok;
        if (expireSeconds > 0) {
            if (RedisFeatures.SUPPORT_SETIFABSENT_WITHTIME) {
                // Branches on the same feature flag as setNx, though the call here is
                // setIfPresent.
                ok = redisTemplate.opsForValue().setIfPresent(key, value, expireSeconds, TimeUnit.SECONDS);
            } else {
                ok = redisTemplate.opsForValue().setIfPresent(key, value);
                if (ok) {
                    redisTemplate.expire(key, expireSeconds, TimeUnit.SECONDS);
                }
            }
        } else {
            ok = redisTemplate.opsForValue().setIfPresent(key, value);
        }
        if (ok) {
            return FlowRes.ok();
        } else {
            return FlowRes.failed(-833);
        }
    }

    private FlowRes hDel(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        List<String> fields = req.nls("fields");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // An empty field list gives -832, the same code as an empty key.
        if (fields.size() == 0) {
            return FlowRes.failed(-832);
        }
        // Reports ok regardless of how many fields were actually removed.
        redisTemplate.opsForHash().delete(key, fields.toArray());
        return FlowRes.ok();
    }

    /**
     * Checks the raw, unprefixed key and field. Because it has the handler signature, it is also
     * registered as a lookup name.
     */
    private FlowRes hValidate(FlowReq req) {
        String key = req.ns("key");
        String field = req.ns("field");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        if (field.isEmpty()) {
            return FlowRes.failed(-832);
        }
        return FlowRes.ok();
    }

    private FlowRes hExists(FlowReq req) {
        FlowRes res = hValidate(req);
        if (res.retCode() != 0) {
            return res;
        }
        // req.s is used after hValidate has confirmed the key and field are non-empty.
        String key = prefix(req.s("key"), req);
        return new FlowRes("exist", redisTemplate.opsForHash().hasKey(key, req.s("field")) ? 1 : 0);
    }

    private FlowRes hGet(FlowReq req) {
        FlowRes res = hValidate(req);
        if (res.retCode() != 0) {
            return res;
        }
        String key = prefix(req.s("key"), req);
        String field = req.s("field");
        HashOperations hash = redisTemplate.opsForHash();
        // A missing field yields a null value with success, unlike get, which fails with -833.
        final Object value = hash.get(key, field);
        return new FlowRes("value", value);
    }

    private FlowRes hGetAll(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        Map entries = redisTemplate.opsForHash().entries(key);
        return new FlowRes("values", entries);
    }

    private FlowRes hIncrBy(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        String field = req.ns("field");
        int step = req.i("step");
        if (key.isEmpty() || field.isEmpty()) {
            return FlowRes.failed(-832);
        }
        long result = redisTemplate.opsForHash().increment(key, field, step);
        return new FlowRes("value", result);
    }

    private FlowRes hKeys(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        Set keySet = redisTemplate.opsForHash().keys(key);
        // Copies the key set into a list in the set's iteration order.
        return new FlowRes("fields", new ArrayList<>(keySet));
    }

    private FlowRes hLen(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        return new FlowRes("len", redisTemplate.opsForHash().size(key));
    }

    private FlowRes hmGet(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        List fields = req.nls("fields");
        if (key.isEmpty() || fields.isEmpty()) {
            return FlowRes.failed(-832);
        }
        Map map = new HashMap();
        // Redis returns one value per requested field, null for missing ones, so values pair with
        // fields by index. Example: fields [a,b] with only a set give {a=v, b=null}.
        List values = redisTemplate.opsForHash().multiGet(key, fields);
        if (!values.isEmpty()) {
            for (int i = 0; i < values.size(); i++) {
                map.put(fields.get(i), values.get(i));
            }
        }
        return new FlowRes("values", map);
    }

    private FlowRes hSet(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        String field = req.ns("field");
        String value = req.ns("value");
        if (key.isEmpty() || field.isEmpty() || value.isEmpty()) {
            return FlowRes.failed(-832);
        }
        redisTemplate.opsForHash().put(key, field, value);
        return FlowRes.ok();
    }

    Map<String, String> toStringMap(Map<String, Object> values) {//forRedis
        Map<String, String> strMap = new HashMap(16);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // String.valueOf turns null into "null" and a number such as 5 into "5", so every hash
            // value is written as text.
            strMap.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return strMap;
    }

    private FlowRes hmSet(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        FlowMap flowMap = req.nm("entries");
        // An entries map with no values is rejected as -832 before anything is written.
        if (key.isEmpty() || flowMap.values().size() == 0) {
            return FlowRes.failed(-832);
        }
        redisTemplate.opsForHash().putAll(key, toStringMap(flowMap.values()));
        return FlowRes.ok();
    }

    private FlowRes hSetNx(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty() || req.ns("field").isEmpty() || req.ns("value").isEmpty()) {
            return FlowRes.failed(-832);
        }
        // putIfAbsent returns false when the field already exists.
        boolean ok = redisTemplate.opsForHash().putIfAbsent(key, req.ns("field"), req.ns("value"));
        if (!ok) {
            // -852 is not retried, so an existing field stays a final failure.
            return FlowRes.failed(-852);
        }
        return FlowRes.ok();
    }

    private FlowRes hVals(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        List values = redisTemplate.opsForHash().values(key);
        return new FlowRes("values", values);
    }

    private FlowRes sadd(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        List<String> values = req.nls("values");
        if (key.isEmpty() || values.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // The count is the number of members actually added; members already present are not
        // counted.
        long count = redisTemplate.opsForSet().add(key, values.toArray(new String[0]));
        return new FlowRes("count", count);
    }

    private FlowRes sisMember(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        String value = req.ns("value");
        if (key.isEmpty() || value.isEmpty()) {
            return FlowRes.failed(-832);
        }
        int existed = redisTemplate.opsForSet().isMember(key, value) ? 1 : 0;
        return new FlowRes("existed", existed);
    }

    private FlowRes spop(FlowReq req) {
        // Reads random members through srandMember, then removes those values from the same
        // prefixed key in a separate command, and returns the srandMember result.
        FlowRes res = srandMember(req);
        if (res.retCode() != 0) {
            return res;
        }
        List<String> values = res.nls("values");
        // req.s is used because srandMember has already rejected an empty key.
        redisTemplate.opsForSet().remove(prefix(req.s("key"), req), values.toArray());
        return res;
    }

    private FlowRes srandMember(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // A count of 0 or absent means one member.
        int count = req.i("count") == 0 ? 1 : req.i("count");
        List<String> randomValueList = redisTemplate.opsForSet().randomMembers(key, count);
        return new FlowRes("values", randomValueList);
    }

    private FlowRes srem(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        List<String> values = req.nls("values");
        if (key.isEmpty() || values.isEmpty()) {
            return FlowRes.failed(-832);
        }
        long count = redisTemplate.opsForSet().remove(key, values.toArray());
        return new FlowRes("count", count);
    }

    private FlowRes smove(FlowReq req) {
        String srcKey = prefix(req.ns("srcKey"), req);
        String desKey = prefix(req.ns("desKey"), req);
        String value = req.ns("value");
        if (srcKey.isEmpty() || desKey.isEmpty() || value.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // 1 if the value moved from srcKey to desKey, otherwise 0.
        int count = redisTemplate.opsForSet().move(srcKey, value, desKey) ? 1 : 0;
        return new FlowRes("count", count);
    }

    private FlowRes scard(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        long count = redisTemplate.opsForSet().size(key);
        return new FlowRes("count", count);
    }

    private FlowRes smembers(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        Set<String> valueSet = redisTemplate.opsForSet().members(key);
        return new FlowRes("values", new ArrayList<>(valueSet));
    }

    private FlowRes sinter(FlowReq req) {
        List<String> keys = req.nls("keys");
        // Fewer than two keys gives -851, which is not retried.
        if (keys.size() < 2) {
            return FlowRes.failed(-851);
        }
        keys = keys.stream().map(k -> prefix(k, req)).collect(Collectors.toList());
        // The first prefixed key is intersected with all the rest.
        Set<String> valueSet = redisTemplate.opsForSet().intersect(keys.get(0), keys.subList(1, keys.size()));
        return new FlowRes("values", new ArrayList<>(valueSet));
    }

    private FlowRes sinterStore(FlowReq req) {
        // Checks the raw desKey and the key count before any prefixing; desKey is prefixed only
        // when passed to Redis.
        FlowRes res = commonSetValidate(req);
        if (res.retCode() != 0) {
            return res;
        }
        List<String> keys = req.nls("keys").stream().map(k -> prefix(k, req)).collect(Collectors.toList());
        long count = redisTemplate.opsForSet().
                intersectAndStore(keys.get(0), keys.subList(1, keys.size()), prefix(req.s("desKey"), req));
        return new FlowRes("count", count);
    }

    private FlowRes sunion(FlowReq req) {
        List<String> keys = req.nls("keys");
        if (keys.size() < 2) {
            return FlowRes.failed(-851);
        }
        // Prefixing happens after the count check, so the size limit applies to the keys as sent.
        keys = keys.stream().map(k -> prefix(k, req)).collect(Collectors.toList());

        Set<String> valueSet = redisTemplate.opsForSet().union(keys.get(0), keys.subList(1, keys.size()));
        return new FlowRes("values", new ArrayList<>(valueSet));
    }

    private FlowRes sunionStore(FlowReq req) {
        FlowRes res = commonSetValidate(req);
        if (res.retCode() != 0) {
            return res;
        }
        List<String> keys = req.nls("keys").stream().map(k -> prefix(k, req)).collect(Collectors.toList());
        long count = redisTemplate.opsForSet().
                unionAndStore(keys.get(0), keys.subList(1, keys.size()), prefix(req.ns("desKey"), req));
        return new FlowRes("count", count);
    }

    private FlowRes sdiff(FlowReq req) {
        List<String> keys = req.nls("keys");
        if (keys.size() < 2) {
            return FlowRes.failed(-851);
        }
        keys = keys.stream().map(k -> prefix(k, req)).collect(Collectors.toList());
        String key1 = keys.get(0);
        // Result is the members of the first key not present in any other key.
        Set valueSet = redisTemplate.opsForSet().difference(key1, keys.subList(1, keys.size()));

        return new FlowRes("values", new ArrayList<>(valueSet));
    }

    private FlowRes sdiffStore(FlowReq req) {
        FlowRes res = commonSetValidate(req);
        if (res.retCode() != 0) {
            return res;
        }
        List<String> keys = req.nls("keys").stream().map(k -> prefix(k, req)).collect(Collectors.toList());
        long count = redisTemplate.opsForSet().
                differenceAndStore(keys.get(0), keys.subList(1, keys.size()), prefix(req.s("desKey"), req));
        return new FlowRes("count", count);
    }

    /**
     * Shared by the three store variants: needs at least two source keys and a non-empty
     * destination, otherwise -851.
     */
    private FlowRes commonSetValidate(FlowReq req) {
        String desKey = req.ns("desKey");
        List<String> keys = req.nls("keys");
        if (keys.size() < 2 || desKey.isEmpty()) {
            return FlowRes.failed(-851);
        }
        return FlowRes.ok();
    }

    private FlowRes lpush(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        List<String> values = req.nls("values");
        if (key.isEmpty() || values.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // LPUSH pushes each value in turn onto the head, so [a,b,c] leaves c first; the result is
        // the new list length.
        return new FlowRes("len", redisTemplate.opsForList().leftPushAll(key, values));
    }

    private FlowRes rpush(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        List<String> values = req.nls("values");
        if (key.isEmpty() || values.isEmpty()) {
            return FlowRes.failed(-832);
        }
        return new FlowRes("len", redisTemplate.opsForList().rightPushAll(key, values));
    }

    private FlowRes lpop(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        return new FlowRes("value", redisTemplate.opsForList().leftPop(key));
    }

    private FlowRes rpop(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        return new FlowRes("value", redisTemplate.opsForList().rightPop(key));
    }

    private FlowRes lpoplist(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        // A negative count is turned into 1; zero is passed through to the helper unchanged.
        int n = req.i("count");
        if (n < 0) {
            n = 1;
        }
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        try {
            // The helper receives the request timeout; exceeding it gives -802, which canRecover
            // allows to be retried.
            List<String> values = redisTemplateHelper.lpoplist(redisTemplate, key, n, req.getTimeout());
            return new FlowRes("values", values, "count", values.size());
        } catch (TimeoutException e) {
            return FlowRes.failed(-802);
        }
    }

    private FlowRes rpoplist(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        int n = req.i("count");
        if (n < 0) {
            n = 1;
        }
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        try {
            List<String> values = redisTemplateHelper.rpoplist(redisTemplate, key, n, req.getTimeout());
            return new FlowRes("values", values, "count", values.size());
        } catch (TimeoutException e) {
            return FlowRes.failed(-802);
        }
    }

    private FlowRes lrange(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        long startIndex = req.l("startIndex");
        long endIndex = req.l("endIndex");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // Indices are inclusive and negative values count from the tail, as with LRANGE; 0 and -1
        // return the whole list.
        return new FlowRes("values", redisTemplate.opsForList().range(key, startIndex, endIndex));
    }

    private FlowRes lpushx(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        String value = req.ns("value");
        if (key.isEmpty() || value.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // Pushes only when the list already exists; otherwise Redis returns length 0 and nothing
        // is created.
        return new FlowRes("len", redisTemplate.opsForList().leftPushIfPresent(key, value));
    }

    private FlowRes rpushx(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        String value = req.ns("value");
        if (key.isEmpty() || value.isEmpty()) {
            return FlowRes.failed(-832);
        }
        return new FlowRes("len", redisTemplate.opsForList().rightPushIfPresent(key, value));
    }

    private FlowRes rpoplpush(FlowReq req) {
        String srcKey = prefix(req.ns("srcKey"), req);
        String desKey = prefix(req.ns("desKey"), req);
        if (srcKey.isEmpty() || desKey.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // Moves the tail of srcKey to the head of desKey; value is null when srcKey is empty.
        return new FlowRes("value", redisTemplate.opsForList().rightPopAndLeftPush(srcKey, desKey));
    }

    private FlowRes lrem(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        long count = req.l("count");
        String value = req.ns("value");
        if (key.isEmpty() || value.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // As with LREM, count > 0 removes from the head, count < 0 from the tail, and 0 removes
        // every match.
        return new FlowRes("count", redisTemplate.opsForList().remove(key, count, value));
    }

    private FlowRes llen(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }

        return new FlowRes("len", redisTemplate.opsForList().size(key));
    }

    private FlowRes lindex(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        long index = req.l("index");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // A null value means the index is outside the list.
        return new FlowRes("value", redisTemplate.opsForList().index(key, index));
    }

    private FlowRes lset(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        long index = req.l("index");
        String value = req.ns("value");
        if (key.isEmpty() || value.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // Redis errors on an out-of-range index; the exception reaches serviceInPool and becomes
        // -820.
        redisTemplate.opsForList().set(key, index, value);
        return FlowRes.ok();
    }

    private FlowRes ltrim(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        long startIndex = req.l("startIndex");
        long endIndex = req.l("endIndex");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // Keeps only elements between the inclusive indices and deletes the rest.
        redisTemplate.opsForList().trim(key, startIndex, endIndex);
        return FlowRes.ok();
    }

    private FlowRes zadd(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        FlowMap map = req.nm("values");
        if (key.isEmpty() || map.values().size() == 0) {
            return FlowRes.failed(-832);
        }
        // The values map goes member -> score; the count is the number of newly added members.
        return new FlowRes("count", redisTemplate.opsForZSet().add(key, toTypedTuple(map.values())));
    }

    private Set<ZSetOperations.TypedTuple<String>> toTypedTuple(Map<String, Object> map) {
        Set<ZSetOperations.TypedTuple<String>> set = new LinkedHashSet<>();
        // Scores are coerced with TypeSafe.anyToDouble. The LinkedHashSet keeps the request map's
        // order.
        map.forEach((s, o) -> set.add(new DefaultTypedTuple<>(s, TypeSafe.anyToDouble(o))));
        return set;
    }

    private FlowRes zscore(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        String member = req.ns("member");
        if (key.isEmpty() || member.isEmpty()) {
            return FlowRes.failed(-832);
        }
        return new FlowRes("score", redisTemplate.opsForZSet().score(key, member));
    }

    private FlowRes zincrby(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        String member = req.ns("member");
        double increment = req.d("increment");
        // Zero increment is rejected as -832 along with empty key or member.
        if (key.isEmpty() || member.isEmpty() || increment == 0) {
            return FlowRes.failed(-832);
        }
        return new FlowRes("score", redisTemplate.opsForZSet().incrementScore(key, member, increment));
    }

    private FlowRes zcard(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        return new FlowRes("len", redisTemplate.opsForZSet().size(key));
    }

    private FlowRes zcount(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        double min = req.d("min");
        double max = req.d("max");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        return new FlowRes("count", redisTemplate.opsForZSet().count(key, min, max));
    }

    private FlowRes zrangeIsRev(FlowReq req, boolean isRev) {
        String key = prefix(req.ns("key"), req);
        long start = req.l("start");
        long stop = req.l("stop");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // Returns a member -> score map in rank order; isRev selects highest-first.
        return new FlowRes("values", toScoreMap(isRev ? redisTemplate.opsForZSet().reverseRangeWithScores(key, start, stop) :
                redisTemplate.opsForZSet().rangeWithScores(key, start, stop)));
    }

    private FlowRes zrange(FlowReq req) {
        return zrangeIsRev(req, false);
    }

    private FlowRes zrevrange(FlowReq req) {
        return zrangeIsRev(req, true);
    }

    private Map<String, Double> toScoreMap(Set<ZSetOperations.TypedTuple<String>> set) {
        Map<String, Double> m = new LinkedHashMap<>();
        // The LinkedHashMap keeps the order Redis returned; a null set gives an empty map.
        Optional.ofNullable(set).ifPresent(s -> s.forEach(es -> {
            Double d = m.put(es.getValue(), es.getScore());
            //同一个有序集合中，元素成员是唯一的，但分数(score)却可以重复,故不判断
        }));
        return m;
    }

    private FlowRes zrangebyscoreIsRev(FlowReq req, boolean isRev) {
        String key = prefix(req.ns("key"), req);
        double min = req.d("min");
        double max = req.d("max");
        long offset = req.l("offset");
        long count = req.l("count");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        Map<String, Double> dataMap;
        // Offset and count both 0 means no LIMIT; otherwise both are sent together, so offset 5
        // with count 0 still goes as a limited query.
        if (offset == 0 && count == 0) {
            dataMap = toScoreMap(isRev ? redisTemplate.opsForZSet().reverseRangeByScoreWithScores(key, min, max) :
                    redisTemplate.opsForZSet().rangeByScoreWithScores(key, min, max));
        } else {
            dataMap = toScoreMap(isRev ? redisTemplate.opsForZSet().reverseRangeByScoreWithScores(key, min, max, offset, count) :
                    redisTemplate.opsForZSet().rangeByScoreWithScores(key, min, max, offset, count));
        }
        return new FlowRes("values", dataMap);
    }

    private FlowRes zrangebyscore(FlowReq req) {
        return zrangebyscoreIsRev(req, false);
    }

    private FlowRes zrevrangebyscore(FlowReq req) {
        return zrangebyscoreIsRev(req, true);
    }

    private FlowRes zrankIsRev(FlowReq req, boolean isRev) {
        String key = prefix(req.ns("key"), req);
        String member = req.ns("member");
        if (key.isEmpty() || member.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // rank is null when the member is not in the set.
        return new FlowRes("rank", (isRev ? redisTemplate.opsForZSet().reverseRank(key, member) :
                redisTemplate.opsForZSet().rank(key, member)));
    }

    private FlowRes zrank(FlowReq req) {
        return zrankIsRev(req, false);
    }

    private FlowRes zrevrank(FlowReq req) {
        return zrankIsRev(req, true);
    }

    private FlowRes zrem(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        List<String> members = req.nls("members");
        if (key.isEmpty() || members.size() == 0) {
            return FlowRes.failed(-832);
        }
        return new FlowRes("count", redisTemplate.opsForZSet().remove(key, members.toArray()));
    }

    private FlowRes zremrangebyrank(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        long start = req.l("start");
        long stop = req.l("stop");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // Removes by inclusive rank range, negatives counting from the end; the result is the
        // number removed.
        return new FlowRes("count", redisTemplate.opsForZSet().removeRange(key, start, stop));
    }

    private FlowRes zremrangebyscore(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        double min = req.d("min");
        double max = req.d("max");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        return new FlowRes("count", redisTemplate.opsForZSet().removeRangeByScore(key, min, max));
    }

    private FlowRes zrangebylex(FlowReq req) {//TODO 排序、offset和limit只能用于key的score都相同的情况
        String key = prefix(req.ns("key"), req);
        String min = req.ns("min");
        String max = req.ns("max");
        int offset = req.i("offset");
        int count = req.i("count");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        RedisZSetCommands.Range range = new RedisZSetCommands.Range();
        // Both bounds are inclusive.
        range.gte(min);
        range.lte(max);
        Set<String> dataSet;
        if (offset == 0 && count == 0) {
            dataSet = redisTemplate.opsForZSet().rangeByLex(key, range);
        } else {
            RedisZSetCommands.Limit limit = new RedisZSetCommands.Limit();
            limit.offset(offset);
            limit.count(count);
            dataSet = redisTemplate.opsForZSet().rangeByLex(key, range, limit);
        }
        // A null result from the template becomes an empty list.
        return new FlowRes("members", new ArrayList<>(dataSet == null ? new LinkedHashSet() : dataSet));
    }

    private FlowRes gadd(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        double lon = req.d("lon");
        double lat = req.d("lat");
        String location = req.ns("location");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        if (location.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // Coordinates rejected by isValid give -837, which is not retried.
        if (!isValid(lat, lon)) {
            return FlowRes.failed(-837);
        }

        // Point takes x as longitude and y as latitude.
        Point point = new Point(lon, lat);
        Long cnt = redisTemplate.opsForGeo().add(key, point, location);
        return new FlowRes("count", cnt == null ? 0 : cnt);

    }

    private FlowRes gaddlist(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }

        List<FlowMap> list = req.nlm("list");
        if (list.size() == 0) {
            return FlowRes.failed(-832);
        }

        Map<String, Point> maps = new LinkedHashMap<>();
        for (FlowMap fm : list) {
            Point point = new Point(fm.d("lon"), fm.d("lat"));
            // A repeated location keeps its first position in the map but takes the last
            // coordinates given.
            maps.put(fm.ns("location"), point);
        }
        Long cnt = redisTemplate.opsForGeo().add(key, maps);
        return new FlowRes("count", cnt == null ? 0 : cnt);

    }

    private FlowRes gremove(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        String location = req.ns("location");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        if (location.isEmpty()) {
            return FlowRes.failed(-832);
        }

        Long cnt = redisTemplate.opsForGeo().remove(key, location);
        return new FlowRes("count", cnt == null ? 0 : cnt);
    }

    private FlowRes gremovelist(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        List<String> locations = req.nls("locations");
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        if (locations.isEmpty()) {
            return FlowRes.failed(-832);
        }

        String[] ss = locations.toArray(new String[locations.size()]);
        Long cnt = redisTemplate.opsForGeo().remove(key, ss);
        return new FlowRes("count", cnt == null ? 0 : cnt);

    }

    private FlowRes gdist(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        String member1 = req.ns("location1");
        String member2 = req.ns("location2");
        if (member1.isEmpty() || member2.isEmpty()) {
            return FlowRes.failed(-832);
        }
        // Defaults to meters; only the exact string "km" selects kilometers, so any other unit
        // string also means meters.
        String metricStr = req.ns("unit", "m");
        RedisGeoCommands.DistanceUnit unit;
        if (metricStr.equals("km")) {
            unit = RedisGeoCommands.DistanceUnit.KILOMETERS;
        } else {
            unit = RedisGeoCommands.DistanceUnit.METERS;
        }
        Distance d = redisTemplate.opsForGeo().distance(key, member1, member2, unit);
        // A null distance (one of the members missing) gives -854.
        if (d == null) {
            return FlowRes.failed(-854);
        } else {
            return new FlowRes("value", d.getValue());
        }
    }

    private FlowRes ghash(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        String location = req.ns("location");
        if (location.isEmpty()) {
            return FlowRes.failed(-832);
        }

        // Only the first hash is returned since one location was asked for.
        List<String> values = redisTemplate.opsForGeo().hash(key, location);
        if (values == null || values.size() == 0) {
            return FlowRes.failed(-854);
        }
        return new FlowRes("value", values.get(0));
    }

    private FlowRes ghashlist(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        List<String> locations = req.nls("locations");
        if (locations.size() < 1) {
            return FlowRes.failed(-832);
        }
        List<String> values = redisTemplate.opsForGeo().hash(key, locations.toArray(new String[locations.size()]));
        // Fails with -854 unless Redis returned at least one hash per location; hashes pair with
        // locations by index.
        if (values == null || values.size() < locations.size()) {
            return FlowRes.failed(-854);
        }
        FlowMap map = new FlowMap();
        for (int i = 0; i < locations.size(); ++i) {
            String location = locations.get(i);
            String value = values.get(i);
            map.append(location, value);
        }
        return new FlowRes("map", map);
    }

    private FlowRes gpos(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        String location = req.ns("location");
        if (location.isEmpty()) {
            return FlowRes.failed(-832);
        }

        List<Point> points = redisTemplate.opsForGeo().position(key, location);
        if (points == null || points.size() == 0) {
            return FlowRes.failed(-854);
        }
        Point p = points.get(0);
        if (p == null) {
            return FlowRes.failed(-854);
        }

        return new FlowRes("lon", p.getX(), "lat", p.getY());
    }

    private FlowRes gposlist(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        List<String> locations = req.nls("locations");
        if (locations.size() < 1) {
            return FlowRes.failed(-832);
        }

        List<Point> points = redisTemplate.opsForGeo().position(key, locations.toArray(new String[locations.size()]));
        if (points == null || points.size() < locations.size()) {
            return FlowRes.failed(-854);
        }

        List<FlowMap> maps = new ArrayList<>();
        for (int i = 0; i < locations.size(); ++i) {
            String location = locations.get(i);
            Point p = points.get(i);
            // Locations Redis has no position for are skipped, so the list can be shorter than the
            // request. Each entry carries its location name for matching.
            if (p != null) {
                FlowMap map = new FlowMap();
                map.append("location", location);
                map.append("lon", p.getX());
                map.append("lat", p.getY());
                maps.add(map);
            }
        }

        return new FlowRes("list", maps);
    }

    private FlowRes gradius(FlowReq req) {
        String key = prefix(req.ns("key"), req);
        if (key.isEmpty()) {
            return FlowRes.failed(-832);
        }
        double lon = req.d("lon");
        double lat = req.d("lat");
        double radius = req.d("radius");
        if (!isValid(lat, lon) || radius <= 0) {
            return FlowRes.failed(-837);
        }

        // Coordinates and distance are included unless the request turns them off.
        boolean withCoord = TypeSafe.anyToBool(req.ns("withCoord", "true"));
        boolean withDist = TypeSafe.anyToBool(req.ns("withDist", "true"));
        // direction 2 sorts by descending distance; 1, absent or any other value sorts ascending.
        int direction = req.i("direction", 1);
        // A limit of 0 or less returns all matches.
        long limit = req.l("limit", 0L);
        String metricStr = req.ns("unit", "m");

        RedisGeoCommands.DistanceUnit unit;
        if (metricStr.equals("km")) {
            unit = RedisGeoCommands.DistanceUnit.KILOMETERS;
        } else {
            unit = RedisGeoCommands.DistanceUnit.METERS;
        }

        Point pt = new Point(lon, lat);
        Circle circle = new Circle(pt, new Distance(radius, unit));

        RedisGeoCommands.GeoRadiusCommandArgs args = RedisGeoCommands.GeoRadiusCommandArgs.newGeoRadiusArgs();
        if (withCoord) {
            args.includeCoordinates();
        }
        if (withDist) {
            args.includeDistance();
        }
        switch (direction) {
            case 2:
                args.sortDescending();
                break;
            case 1:
            default:
                args.sortAscending();
                break;//sort=asc or desc
        }
        if (limit > 0L) {
            args.limit(limit);
        }
        GeoResults<RedisGeoCommands.GeoLocation<String>> result = redisTemplate.opsForGeo().radius(key, circle, args);

        List<GeoResult<RedisGeoCommands.GeoLocation<String>>> list = result.getContent();
        List<FlowMap> maps = new ArrayList<>();
        for (GeoResult<RedisGeoCommands.GeoLocation<String>> g : list) {
            FlowMap map = new FlowMap();
            RedisGeoCommands.GeoLocation<String> location = g.getContent();
            map.append("location", location.getName());
            if (withDist) {
                // Entry distance is in the unit chosen above.
                map.append("distance", g.getDistance().getValue());
            }
            if (withCoord) {
                Point point = location.getPoint();
                map.append("lon", point.getX());
                map.append("lat", point.getY());
            }
            maps.add(map);
        }

        FlowRes res = new FlowRes();
        // Average distance and its unit come from the GeoResults wrapper, alongside the
        // per-location list.
        res.append("avgDistance", result.getAverageDistance().getValue());
        res.append("unit", result.getAverageDistance().getUnit());
        res.append("list", maps);
        return res;//list有序

    }

    boolean isValid(double lat, double lon) {
        if (lon > 0 && lon < 180 && lat > 0 && lat < 90) {
            return true;
        }
        return false;
    }

    public int getThreads() {
        return threads;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public boolean isAutoAddServiceIdPrefix() {
        return autoAddServiceIdPrefix;
    }

    public void setAutoAddServiceIdPrefix(boolean autoAddServiceIdPrefix) {
        this.autoAddServiceIdPrefix = autoAddServiceIdPrefix;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    static String queueFullPrompt;

    static {
        // detect() runs once when the class loads, before any instance method, including setNx and
        // setEx, which read RedisFeatures.SUPPORT_SETIFABSENT_WITHTIME.
        RedisFeatures.detect();
        queueFullPrompt = "bpe redis queue is full";
    }

    @Override
    public void dump(Map<String, Object> metrics) {
        // Reads the pool directly, so dump needs init to have run; it still works after close
        // because close keeps the pool object.
        metrics.put("bpe." + beanName + ".pool.poolSize", pool.getPoolSize());
        metrics.put("bpe." + beanName + ".pool.activeCount", pool.getActiveCount());
        metrics.put("bpe." + beanName + ".pool.waitingInQueue", pool.getQueue().size());
        metrics.put("bpe." + beanName + ".pool.queueSize", queueSize);
        metrics.put("bpe." + beanName + ".pool.lastWaitMicros", lastWaitMicros);
        // getAndSet hands out and resets the count atomically, so each rejection is reported in
        // exactly one dump. The snapshot is kept for healthCheck.
        int n = queueFullErrorCount.getAndSet(0);
        lastQueueFullErrorCount.set(n);
        if (n > 0) {
            log.error(queueFullPrompt + ", messsages lost:" + n);
            metrics.put("bpe." + beanName + ".queueFullErrorCount", n);
            // An alarm is raised on every dump that saw at least one rejection since the previous
            // dump.
            AlarmUtils.alarm(alarmId, queueFullPrompt, "bpequeue", localIp);
        }
    }

    @Override
    public void healthCheck(List<HealthStatus> list) {
        // Stays unhealthy until a later dump records zero rejections.
        int n = lastQueueFullErrorCount.get();
        if (n > 0) {
            HealthStatus healthStatus = new HealthStatus(alarmId, false, queueFullPrompt, "bpequeue", localIp);
            list.add(healthStatus);
        }
    }
}
