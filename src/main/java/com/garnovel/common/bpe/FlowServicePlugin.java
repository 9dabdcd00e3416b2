/*
 * Registers flow classes found by a package scan under lower-cased lookup names and runs requests
 * against them on thread pools. init sizes and starts an async pool, one sync pool per
 * FlowPoolConfig and a default sync pool, then loadFlows fills flowClsMap and binds each name to a
 * pool index in poolsMap, so pools must exist and patterns be lower-cased before binding. service
 * picks a path by flow kind: sync flows run inline when the engine is not async, otherwise the
 * request is queued with its caller's context carried across and the result delivered through a
 * CompletableFuture. Recoverable failures go to the Retrier as tasks naming this bean's doRetry,
 * and dump and healthCheck report pool load and queue-full counts.
 */
package com.garnovel.common.bpe;

import com.garnovel.common.bpe.annotations.Flow;
import com.garnovel.common.envconfig.EnvGlobal;
import com.garnovel.common.retry.Retrier;
import com.garnovel.common.retry.RetryTask;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import krpc.common.AlwaysCallerRunsWithFlagPolicy;
import krpc.common.NamedThreadFactory;
import krpc.common.OOMDetector;
import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.core.DumpPlugin;
import krpc.rpc.core.HealthPlugin;
import krpc.rpc.core.HealthStatus;
import krpc.rpc.core.RpcClosure;
import krpc.rpc.core.ServerContext;
import krpc.rpc.util.IpUtils;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

public class FlowServicePlugin implements ServicePlugin, BeanNameAware, HealthPlugin, DumpPlugin {
    private static final Logger log = LoggerFactory.getLogger(FlowServicePlugin.class);
    /**
     * String concatenation, so the id is the global service id with "901" appended as text.
     */
    String alarmId = EnvGlobal.globalServiceId + "901";
    String beanName = "flowServicePlugin";
    /**
     * Zero or negative thread counts are replaced in init: with the processor count for async, and
     * eight times that for sync; max counts below the core count are raised to it.
     */
    int asyncThreads = 0;
    int asyncMaxThreads = 0;
    int asyncQueueSize = 10000;
    int syncThreads = 0;
    int syncMaxThreads = 0;
    int syncQueueSize = 10000;
    String scan = "";
    /**
     * Copied into the static AsyncFlow.maxBlockTs by init, so the last instance initialised sets
     * it for all async flows.
     */
    int maxBlockTs = 500;
    List<FlowPoolConfig> pools = new ArrayList<>();

    BpeEngine bpeEngine;
    /**
     * Kept index-aligned with pools: entry i is the executor built from pools.get(i), which is
     * what lets a poolsMap index select both.
     */
    List<ThreadPoolExecutor> poolsSync;
    ThreadPoolExecutor defaultSyncPool;
    /**
     * Lookup name to pool index: -2 for the async pool, -1 for the default sync pool, otherwise an
     * index into poolsSync; insertion order is kept so dumpPools logs names in load order.
     */
    Map<String, Integer> poolsMap = new LinkedHashMap<>();
    ThreadPoolExecutor poolAsync;

    Map<String, Class<BaseFlow>> flowClsMap = new HashMap<>();
    String localIp = IpUtils.localIp();
    /**
     * Incremented by worker-side rejection handling and drained by dump; lastQueueFullErrorCount
     * keeps the drained value so healthCheck reports the most recent interval.
     */
    AtomicInteger queueFullErrorCount = new AtomicInteger();
    AtomicInteger lastQueueFullErrorCount = new AtomicInteger();
    /**
     * Concurrent because every pool's worker threads write their latest queue wait here, while
     * dump reads it from another thread.
     */
    ConcurrentHashMap<ThreadPoolExecutor, Long> poolLastWaitMicros = new ConcurrentHashMap<>();
    /**
     * Filled only in init for the configured sync pools and read by dump.
     */
    HashMap<ThreadPoolExecutor, Integer> poolQueueSize = new HashMap<>();

    @Autowired
    Retrier retrier;

    @Override
    public void setBeanName(String name) {
        this.beanName = name;
    }

    @PostConstruct
    public void init() {
        AsyncFlow.maxBlockTs = maxBlockTs;
        // With 8 processors and no settings, the async pool gets 8 core threads and the default
        // sync pool 64.
        int processors = Runtime.getRuntime().availableProcessors();
        if (asyncThreads <= 0)
            asyncThreads = processors;
        if (asyncMaxThreads < asyncThreads)
            asyncMaxThreads = asyncThreads;

        if (syncThreads <= 0)
            syncThreads = processors * 8;
        if (syncMaxThreads < syncThreads)
            syncMaxThreads = syncThreads;

        NamedThreadFactory threadFactoryAsync = new NamedThreadFactory("bpe_flow_pool_async");
        poolAsync = new ThreadPoolExecutor(asyncThreads, asyncMaxThreads, 60, TimeUnit.SECONDS,
                new ArrayBlockingQueue(asyncQueueSize), threadFactoryAsync, AlwaysCallerRunsWithFlagPolicy.instance);
        // Prestarting core threads means the first requests do not pay thread creation cost; with
        // a bounded ArrayBlockingQueue, threads beyond the core count are only added once the
        // queue is full.
        poolAsync.prestartAllCoreThreads();

        poolsSync = new ArrayList<>();
        for (int i = 0; i < pools.size(); i++) {
            FlowPoolConfig cfg = pools.get(i);
            // Lookup names are lower-cased in loadCls, so lowering the patterns here keeps regex
            // matching in bindPool case-consistent; this must run before loadFlows.
            cfg.patterns = cfg.patterns.toLowerCase();
            if (cfg.threads <= 0)
                cfg.threads = processors * 8;
            if (cfg.maxThreads < cfg.threads)
                cfg.maxThreads = cfg.threads;
            NamedThreadFactory tf = new NamedThreadFactory("bpe_flow_pool_sync_" + i);
            ThreadPoolExecutor p = new ThreadPoolExecutor(cfg.threads, cfg.maxThreads, 60, TimeUnit.SECONDS,
                                        new ArrayBlockingQueue(cfg.queueSize), tf, AlwaysCallerRunsWithFlagPolicy.instance);
            p.prestartAllCoreThreads();
            poolQueueSize.put(p, cfg.getQueueSize());
            poolsSync.add(p);
        }

        // 默认的同步池
        NamedThreadFactory threadFactorySync = new NamedThreadFactory("bpe_flow_pool_sync_default");
        defaultSyncPool = new ThreadPoolExecutor(syncThreads, syncMaxThreads, 60, TimeUnit.SECONDS,
                new ArrayBlockingQueue(syncQueueSize), threadFactorySync, AlwaysCallerRunsWithFlagPolicy.instance);
        defaultSyncPool.prestartAllCoreThreads();

        // Loading happens after every pool exists and every pattern is lowered, because bindPool
        // reads both.
        loadFlows();
        dumpPools();
        log.info("bpe flow inited");
    }

    @PreDestroy
    @Override
    public void close() {
        // poolAsync doubles as the started flag: it is set to null at the end, so a second close
        // does nothing.
        if (poolAsync != null) {
            try {
                // Waits 5 seconds before any shutdown call, while the pools still accept work; an
                // interrupt just ends the wait early.
                Thread.sleep(5000);
            } catch (Exception e) {

            }
            // All pools are told to stop first and awaited afterwards, so their drains overlap and
            // the total wait stays near 5 seconds per pool at most.
            defaultSyncPool.shutdown();
            for (ThreadPoolExecutor t : poolsSync) {
                t.shutdown();
            }
            poolAsync.shutdown();

            boolean ok;
            try {
                ok = defaultSyncPool.awaitTermination(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                ok = false;
            }
            log.info("defaultSyncPool stopped, stop result={}", ok);
            int i = 0;
            for (ThreadPoolExecutor t : poolsSync) {
                try {
                    ok = t.awaitTermination(5, TimeUnit.SECONDS);
                } catch (Exception e) {
                    ok = false;
                }
                log.info("poolsSync[#{}] stopped, stop result={}", i, ok);
                i++;
            }
            try {
                ok = poolAsync.awaitTermination(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                ok = false;
            }
            log.info("poolAsync stopped, stop result={}", ok);
            poolAsync = null;
            log.info("bpe flow closed");
        }
    }

    /**
     * Async flows always share poolAsync; sync names with no entry, or bound to -1, fall back to
     * the default sync pool.
     */
    ThreadPoolExecutor getPool(boolean isSyncFlow, String lookupName) {
        if (!isSyncFlow) {
            return poolAsync;
        }
        Integer idx = poolsMap.get(lookupName);
        if (idx == null || idx == -1) {
            return defaultSyncPool;
        }
        return poolsSync.get(idx);
    }

    void dumpPools() {
        if (poolsMap.size() == 0) {
            return;
        }
        StringBuilder b = new StringBuilder();
        // Each name is shown with its pool label, for example "order.create:sync_pool_0,  ".
        poolsMap.forEach((k, v) -> b.append(k).append(":").append(indexToName(v)).append(",  "));
        log.info("bpe service plugin pool config: " + b.toString());
    }

    String indexToName(int idx) {
        if (idx == -2) {
            return "async_pool";
        }
        if (idx == -1) {
            return "sync_pool_default";
        }
        return "sync_pool_" + idx;
    }

    /**
     * The first config in list order with any pattern that matches the whole lookup name
     * (String.matches) wins; a later config that would also match is never consulted. With
     * patterns "order\\..*" at index 0, "order.create" is bound to 0, while an unmatched name gets
     * -1.
     */
    void bindPool(String lookupName, boolean isAsync) {
        if (isAsync) {
            poolsMap.put(lookupName, -2);
            return;
        }
        for (int i = 0; i < pools.size(); i++) {
            FlowPoolConfig cfg = pools.get(i);
            List<String> patterns = Splitter.commaSplitter.split(cfg.patterns);
            for (String p : patterns) {
                if (lookupName.matches(p)) {
                    poolsMap.put(lookupName, i);
                    return;
                }
            }
        }
        poolsMap.put(lookupName, -1);
    }

    void loadFlows() {
        try {
            loadFlowsInternal();
        } catch (IOException e) {
            throw new RuntimeException("cannot load flows", e);
        }
    }

    void loadFlowsInternal() throws IOException {
        // Turns the package into a path fragment, e.g. "com.x.flows" becomes "com/x/flows", used
        // both for the scan and to find where the class name starts inside each file URL.
        String scanPackage = scan.replaceAll("\\.", "/");
        List<String> list = ClassFileScan.getClassFiles(scanPackage);
        for (String url : list) {
            int startIdx = url.indexOf(scanPackage);
            int endIdx = url.indexOf(".class");
            // For ".../classes/com/x/flows/A.class" this cuts "com/x/flows/A", which becomes
            // "com.x.flows.A" below.
            String clsName = url.substring(startIdx, endIdx);
            clsName = clsName.replaceAll("/", ".");
            loadCls(clsName);
        }
    }

    void loadCls(String clsName) {
        try {
            Class cls;
            // Classes go through TransactionInstrument.loadCls unless the engine carries a service
            // mock, in which case the plain Class.forName loader is used.
            if ((bpeEngine == null) || (bpeEngine.getServiceMock() == null))
                cls = TransactionInstrument.loadCls(clsName);
            else
                cls = Class.forName(clsName);
            if (BaseFlow.class.isAssignableFrom(cls)) {
                Annotation[] ans = cls.getAnnotations();
                Annotation flowAnnotation = findFlowAnnotation(ans);
                if (flowAnnotation != null) {
                    Flow f = (Flow)flowAnnotation;
                    String lookupName = f.value().toLowerCase();
                    if (lookupName == null || lookupName.isEmpty()) {
                        log.error("lookupName is empty, cls=" + clsName);
                        throw new RuntimeException("lookupName is empty, cls=" + clsName);
                    }
                    // Creates and discards an instance so that a flow without an accessible no-arg
                    // constructor fails here, during init, rather than on its first request.
                    cls.newInstance();
                    // A second class with the same lookup name replaces the first in both this map
                    // and poolsMap.
                    flowClsMap.put(lookupName, cls);
                    bindPool(lookupName, AsyncFlow.class.isAssignableFrom(cls));
                }
            }
        } catch (Exception e) {
            log.error("cannot load flow class, cls=" + clsName, e);
            // Any load failure is rethrown, so one bad flow class aborts init as a whole.
            throw new RuntimeException("cannot load flow class, cls=" + clsName);
        }
    }

    Annotation findFlowAnnotation(Annotation[] ans) {
        for (Annotation a : ans) {
            if (a.annotationType().equals(Flow.class)) {
                return a;
            }
        }
        return null;
    }

    @Override
    public List<String> getLookupNames() {
        List<String> list = new ArrayList<>();
        for (String name : flowClsMap.keySet()) {
            list.add(name);
        }
        return list;
    }

    /**
     * Notifies a BpeContext4Junit stored as the "bpeContext" trace variable that this flow has
     * finished; without a trace context or that variable it does nothing.
     */
    protected void stopFlow(String lookupName) {
        TraceContext tctx = Trace.currentContext();
        if (tctx == null) return;
        BpeContext4Junit bpeCtx = (BpeContext4Junit)tctx.getVar("bpeContext");
        if (bpeCtx == null) return;
        bpeCtx.flowEnded(lookupName);
    }

    @Override
    public CompletableFuture<FlowRes> service(String lookupName0, FlowReq req) {
        // Lower-cased to match the keys stored by loadCls, so callers may use any case.
        String lookupName = lookupName0.toLowerCase();
        Class<BaseFlow> flowCls = flowClsMap.get(lookupName);
        if (flowCls == null) {
            stopFlow(lookupName);
            return CompletableFuture.completedFuture(FlowRes.failed(-827));
        }
        boolean isSyncFlow = SyncFlow.class.isAssignableFrom(flowCls);

        // Sync flows bypass the pools entirely when the engine is not async: the flow runs on the
        // caller thread and the future is already complete when returned.
        if (isSyncFlow && (!bpeEngine.isAsync())) {
            FlowRes res = callNoPool(lookupName, flowCls, req);
            submitRetry(lookupName, req, res.retCode());
            stopFlow(lookupName);
            return CompletableFuture.completedFuture(res);
        }

        ThreadPoolExecutor pool = getPool(isSyncFlow, lookupName);
        CompletableFuture<FlowRes> future = new CompletableFuture<>();
        // The caller's RPC closure, if any, is captured here; only without one is the trace
        // context captured, so the worker restores exactly one of them.
        RpcClosure rpcClosure = BpeEngine.rpcClosureCtx.get();
        TraceContext traceContext = ((rpcClosure != null) ? null : Trace.getOrNew());
        // Enqueue time in microseconds, later used for the queue-wait span and the timeout check.
        long t1 = System.nanoTime()/1000;
        long callerThreadId = Thread.currentThread().getId();
        pool.execute(()->{
            long threadId = Thread.currentThread().getId();
            // The task runs on the caller thread only when the pool rejected it, so only then is
            // the rejection policy's isFull flag consulted.
            if (threadId == callerThreadId) {
                // running in the caller thread because the pool queue was full
                if (AlwaysCallerRunsWithFlagPolicy.isFull.get()) {
                    int retCode;
                    // A shut-down pool also rejects work, so -622 separates that case from a
                    // genuinely full queue (-823), and only the latter counts toward the
                    // queue-full alarm.
                    if (!pool.isShutdown()) {
                        queueFullErrorCount.incrementAndGet();
                        retCode = -823;
                    } else {
                        retCode = -622;
                    }
                    FlowRes failedRes = FlowRes.failed(retCode);
                    submitRetry(lookupName, req, failedRes.retCode());
                    stopFlow(lookupName);
                    future.complete(failedRes);
                    return;
                }
            }
            //拷贝上下文
            if (rpcClosure != null) {
                // Pool threads are reused, so thread-locals left by an earlier task must be
                // replaced or cleared here; otherwise this flow would run under another request's
                // RPC or trace context.
                rpcClosure.restoreContext();
                BpeEngine.rpcClosureCtx.set(rpcClosure);
            } else {
                if (traceContext != null) {
                    BpeEngine.rpcClosureCtx.remove();
                    ServerContext.remove();
                    Trace.restoreContext(traceContext);
                } else {
                    BpeEngine.rpcClosureCtx.remove();
                    ServerContext.remove();
                    Trace.clearContext();
                }
            }
            long ts = System.nanoTime()/1000 - t1;
            // Records this pool's most recent queue wait for dump; every task overwrites it.
            poolLastWaitMicros.put(pool, ts);
            if ((rpcClosure != null) || (traceContext != null)) {
                String actionName = null;
                // Pools are told apart by identity; every configured sync pool shares the
                // SYNCPOOLN_WAIT label.
                if (pool == poolAsync)
                    actionName = "ASYNCPOOL_WAIT";
                else if (pool == defaultSyncPool)
                    actionName = "SYNCPOOL_WAIT";
                else
                    actionName = "SYNCPOOLN_WAIT";
                Trace.appendSpan("FLOWQ", actionName, t1, "SUCCESS", ts);
            }
            //flow的入口在任务队列进行等待时,将时间作为异常返回,外界应该根据必须延时执行,或失败返回
            if (ts >= (req.getTimeout() * 9L / 10L * 1000L)) { //概算为timeout*0.9,缺乏更精确的方法
                FlowRes failedRes = FlowRes.failed(-828);
                submitRetry(lookupName, req, failedRes.retCode());
                future.complete(failedRes);
                return;
            }
            if (isSyncFlow) {
                callSync(future, lookupName, flowCls, req);
                stopFlow(lookupName);
            } else {
                // Async flows complete the future themselves later; stopFlow is not called on this
                // path.
                callAsync(future, lookupName, flowCls, req, false);
            }
        });
        return future;
    }

    /**
     * Only failures are retried, and not when the code is unrecoverable, when a transaction is
     * active on this thread, or when the request supplies no wait schedule.
     */
    private void submitRetry(String lookupName, FlowReq req, int retCode) {
        if (retCode == 0) {
            return;
        }
        if (!canRecover(retCode)) {
            return;
        }
        TransactionStatus txStatus = TransactionContext.get();
        if (txStatus != null) {
            return;
        }
        int maxTimes = req.getMaxTimes();
        int[] waitSeconds = req.getWaitSeconds();
        if (waitSeconds == null) {
            return;
        }
        RetryTask task = new RetryTask(beanName, "doRetry", lookupName, req);
        // Dots become underscores, so "order.create" queues under "order_create".
        String queueName = lookupName.replace(".", "_");
        task.setMaxTimes(maxTimes).setWaitSeconds(waitSeconds).setQueueName(queueName);
        retrier.submit(task);
    }

    /**
     * -830 is the code produced when a flow class cannot be instantiated; it alone is treated as
     * not worth retrying.
     */
    private boolean canRecover(int retCode) {
        if (retCode == -830) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0 on success, for a lookup name no longer registered, or for an unrecoverable code;
     * otherwise it returns the failing code.
     */
    private int doRetry(String lookupName, FlowReq req) {
        Class<BaseFlow> flowCls = flowClsMap.get(lookupName);
        if (flowCls == null) {
            return 0;
        }
        // Starts a fresh trace context, since this runs outside the original request's thread.
        Trace.newContext();
        boolean isSyncFlow = SyncFlow.class.isAssignableFrom(flowCls);
        FlowRes res;
        if (isSyncFlow) {
            res = callNoPool(lookupName, flowCls, req);
        } else {
            CompletableFuture<FlowRes> future = new CompletableFuture<>();
            // inRetry=true keeps callAsync from submitting a further retry task, and join blocks
            // this thread until the async flow completes its future.
            callAsync(future, lookupName, flowCls, req, true);
            res = future.join();
        }
        if (res.retCode() == 0) {
            return 0;
        }
        if (!canRecover(res.retCode())) {
            return 0;
        }
        return res.retCode();
    }

    private FlowRes callNoPool(String lookupName, Class flowCls, FlowReq flowReq) {
        try {
            // A new flow instance is made for every call, so per-request state on the flow object
            // is never shared.
            SyncFlow sf = (SyncFlow) flowCls.newInstance();
            sf.bpeEngine = bpeEngine;
            FlowRes flowRes = sf.validateThenEntry(flowReq);
            return flowRes;
        } catch (InstantiationException e) {
            log.error("create flow exception", e);
            return FlowRes.failed(-830);
        } catch (Throwable e) {
            // Every Throwable, errors included, becomes a -820 result after the OOM check, so
            // callers always get a FlowRes instead of an exception.
            OOMDetector.detectOomException(e);
            log.error("exception in callNoPool", e);
            return FlowRes.failed(-820);
        }
    }

    private void callSync(CompletableFuture<FlowRes> future, String lookupName, Class flowCls, FlowReq flowReq) {
        try {
            SyncFlow sf = (SyncFlow)flowCls.newInstance();
            sf.bpeEngine = bpeEngine;
            FlowRes flowRes = sf.validateThenEntry(flowReq);
            // Retry is submitted before the future completes, so it happens even if nobody waits
            // on the result.
            submitRetry(lookupName, flowReq, flowRes.retCode());
            future.complete(flowRes);
        } catch(InstantiationException e) {
            log.error("create flow exception", e);
            FlowRes res = FlowRes.failed(-830);
            submitRetry(lookupName, flowReq, res.retCode());
            future.complete(res);
        } catch (Throwable e) {
            OOMDetector.detectOomException(e);
            log.error("exception in callSync", e);
            FlowRes res = FlowRes.failed(-820);
            submitRetry(lookupName, flowReq, res.retCode());
            future.complete(res);
        }
    }

    /**
     * Prefers the RPC closure restored on this worker thread and otherwise uses the current trace
     * context, giving the async flow whichever context the worker set up.
     */
    private Object getContext() {
        Object closure = BpeEngine.rpcClosureCtx.get();
        if (closure != null) {
            return closure;
        }
        return Trace.currentContext();
    }

    private void callAsync(CompletableFuture<FlowRes> future, String lookupName, Class flowCls, FlowReq flowReq, boolean inRetry) {
        try {
            if (!inRetry) {
                // Registered before the flow starts, so the retry check runs however and wherever
                // the future is later completed, including the -820 path below.
                future.thenAccept(res -> submitRetry(lookupName, flowReq, res.retCode()));
            }
            AsyncFlow asf = (AsyncFlow)flowCls.newInstance();
            asf.bpeEngine = bpeEngine;
            // Async flows continue their work on the shared async pool rather than on the pool
            // that started them.
            asf.pool = poolAsync;
            asf.resFuture = future;
            asf.req = flowReq;
            asf.lookupName = lookupName;
            asf.context = getContext();
            asf.validateThenEntry();
        } catch(InstantiationException e) {
            log.error("create flow exception", e);
            FlowRes res = FlowRes.failed(-830);
            if (!inRetry) {
                submitRetry(lookupName, flowReq, res.retCode());
            }
            future.complete(res);
        } catch (Throwable e) {
            OOMDetector.detectOomException(e);
            log.error("exception in callAsync", e);
            FlowRes res = FlowRes.failed(-820);
            future.complete(res);
        }
    }

    public BpeEngine getBpeEngine() { return bpeEngine; }

    @Override
    public void setBpeEngine(BpeEngine bpeEngine) {
        this.bpeEngine = bpeEngine;
    }

    public int getAsyncThreads() {
        return asyncThreads;
    }

    public void setAsyncThreads(int asyncThreads) {
        this.asyncThreads = asyncThreads;
    }

    public int getAsyncQueueSize() {
        return asyncQueueSize;
    }

    public void setAsyncQueueSize(int asyncQueueSize) {
        this.asyncQueueSize = asyncQueueSize;
    }

    public int getSyncThreads() {
        return syncThreads;
    }

    public void setSyncThreads(int syncThreads) {
        this.syncThreads = syncThreads;
    }

    public int getSyncQueueSize() {
        return syncQueueSize;
    }

    public void setSyncQueueSize(int syncQueueSize) {
        this.syncQueueSize = syncQueueSize;
    }

    public String getScan() {
        return scan;
    }

    public void setScan(String scan) {
        this.scan = scan;
    }

    public Retrier getRetrier() {
        return retrier;
    }

    public void setRetrier(Retrier retrier) {
        this.retrier = retrier;
    }

    public List<FlowPoolConfig> getPools() {
        return pools;
    }

    public void setPools(List<FlowPoolConfig> pools) {
        this.pools = pools;
    }

    public int getMaxBlockTs() {
        return maxBlockTs;
    }

    public void setMaxBlockTs(int maxBlockTs) {
        this.maxBlockTs = maxBlockTs;
    }

    public int getAsyncMaxThreads() {
        return asyncMaxThreads;
    }

    public void setAsyncMaxThreads(int asyncMaxThreads) {
        this.asyncMaxThreads = asyncMaxThreads;
    }

    public int getSyncMaxThreads() {
        return syncMaxThreads;
    }

    public void setSyncMaxThreads(int syncMaxThreads) {
        this.syncMaxThreads = syncMaxThreads;
    }

    static String queueFullPrompt = "bpe flow queue is full";

    @Override
    public void dump(Map<String, Object> metrics) {
        // Throws if called before init or after close, since poolAsync is null then.
        metrics.put("bpe.flow.async_pool.poolSize", poolAsync.getPoolSize());
        metrics.put("bpe.flow.async_pool.activeCount", poolAsync.getActiveCount());
        metrics.put("bpe.flow.async_pool.waitingInQueue", poolAsync.getQueue().size());
        metrics.put("bpe.flow.async_pool.queueSize", asyncQueueSize);
        long lastWaitAsync = poolLastWaitMicros.getOrDefault(poolAsync, 0L);
        metrics.put("bpe.flow.async_pool.lastWaitMicros", lastWaitAsync);

        metrics.put("bpe.flow.default_sync_pool.poolSize", defaultSyncPool.getPoolSize());
        metrics.put("bpe.flow.default_sync_pool.activeCount", defaultSyncPool.getActiveCount());
        metrics.put("bpe.flow.default_sync_pool.waitingInQueue", defaultSyncPool.getQueue().size());
        metrics.put("bpe.flow.default_sync_pool.queueSize", syncQueueSize);
        long lastWaitSync = poolLastWaitMicros.getOrDefault(defaultSyncPool, 0L);
        metrics.put("bpe.flow.default_sync_pool.lastWaitMicros", lastWaitSync);

        int i = 0;
        for (ThreadPoolExecutor pool : poolsSync) {
            metrics.put("bpe.flow.sync_pool_" + i + ".poolSize", pool.getPoolSize());
            metrics.put("bpe.flow.sync_pool_" + i + ".activeCount", pool.getActiveCount());
            metrics.put("bpe.flow.sync_pool_" + i + ".waitingInQueue", pool.getQueue().size());
            // Reports the configured queue capacity; 999999 is only the fallback for a pool
            // missing from poolQueueSize.
            int qs = poolQueueSize.getOrDefault(pool, 999999);
            metrics.put("bpe.flow.sync_pool_" + i + ".queueSize", qs);
            long lastWaitSyncN = poolLastWaitMicros.getOrDefault(pool, 0L);
            metrics.put("bpe.flow.sync_pool_" + i + ".lastWaitMicros", lastWaitSyncN);
            i++;
        }

        // Reading and resetting together means each dump reports only the rejections since the
        // previous dump, and the alarm fires once per interval with any loss.
        int n = queueFullErrorCount.getAndSet(0);
        lastQueueFullErrorCount.set(n);
        if (n > 0) {
            log.error(queueFullPrompt + ", messsages lost:" + n);
            metrics.put("bpe.flow.queueFullErrorCount", n);
            AlarmUtils.alarm(alarmId, queueFullPrompt, "bpequeue", localIp);
        }
    }

    @Override
    public void healthCheck(List<HealthStatus> list) {
        // Reflects the last dump interval: the service stays unhealthy until a later dump drains a
        // count of zero.
        int n = lastQueueFullErrorCount.get();
        if (n > 0) {
            HealthStatus healthStatus = new HealthStatus(
                    alarmId,
                    false,
                    queueFullPrompt,
                    "bpequeue",
                    localIp
            );
            list.add(healthStatus);
        }
    }
}
