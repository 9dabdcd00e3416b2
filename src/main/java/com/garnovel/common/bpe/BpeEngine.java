/*
 * Routes service calls by lookup name to registered ServicePlugin instances and returns each
 * result as a CompletableFuture<FlowRes>. Calls come either from protobuf RPC requests or from
 * in-process callers. The RPC entry turns the request into a map and builds the lookup name from
 * the service and message names. It then calls asynchronously and replies through the RpcClosure,
 * while the synchronous entry blocks on the future for the request timeout. invokeOne adds an
 * optional mock, debug lines on the flow logger and test-context recording; for plugins without
 * their own timeout, a QuickTimerEngine timer keyed by a sequence number completes the future with
 * -802.
 */
package com.garnovel.common.bpe;

import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import krpc.rpc.bootstrap.RpcAppInitBean;
import krpc.rpc.bootstrap.spring.SpringBootstrap;
import krpc.rpc.core.ReflectionUtils;
import krpc.rpc.core.RpcClosure;
import krpc.rpc.core.ServerContext;
import krpc.rpc.core.ServiceMetas;
import krpc.rpc.core.proto.RpcMeta;
import krpc.rpc.util.MapToMessage;
import krpc.rpc.util.MessageToMap;
import krpc.rpc.util.QuickTimerCallback;
import krpc.rpc.util.QuickTimerEngine;
import krpc.rpc.util.TypeSafe;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;

/**
 * bpe引擎
 */
public class BpeEngine implements QuickTimerCallback, ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(BpeEngine.class);
    /**
     * Named logger for per-call flow lines; BpeLogUtils attaches its own appenders to this name.
     */
    private static final Logger flowLog = LoggerFactory.getLogger("com.garnovel.common.bpe.flow");
    /**
     * Sentinel compared by reference in receiveMessage: a pre-dispatch plugin returns this exact
     * instance to say it will reply itself, so the request is not dispatched.
     */
    public static final Message ASYNC_DUMMY_MESSAGE = RpcMeta.newBuilder().build();

    /**
     * Assigned in the constructor, so it refers to the most recently constructed engine.
     */
    public static BpeEngine instance;
    /**
     * Passed to the timer engine in init; read from property bpe.timer.checkInterval, default 100.
     */
    @Value("${bpe.timer.checkInterval:100}")
    int timerInterval = 100;
    @Autowired
    Environment environment;
    @Autowired
    RpcAppInitBean rpcAppInitBean;
    /**
     * invokeOne looks keys up after trim and lower-casing, so a key only matches when it is
     * registered in that form.
     */
    Map<String, ServicePlugin> servicePluginMap = new HashMap<>();

    ApplicationContext ctx;
    ServiceMetas serviceMetas;
    QuickTimerEngine qte;
    /*
    保存调用链的future，在完成或超时后将key从map中删除
     */
    ConcurrentHashMap<Long, CompletableFuture<FlowRes>> data = new ConcurrentHashMap<>();
    /*
    生成ID，用于标识调用链的future唯一性
     */
    AtomicLong seq = new AtomicLong(0);
    /*
    异步标志，区分当前线程是异步还是同步调用
     */
    static ThreadLocal<Boolean> asyncFlag = new ThreadLocal<>();
    /**
     * Per-thread closure of the RPC request being handled, set by receiveMessage(Message).
     */
    static ThreadLocal<RpcClosure> rpcClosureCtx = new ThreadLocal<>();
    /**
     * Set to true by the RPC entry; isCalledFromRpc reads an unset value as false.
     */
    static ThreadLocal<Boolean> calledFromRpc = new ThreadLocal<>();

    ServiceMock serviceMock;

    /**
     * Tried in insertion order before each RPC dispatch; null until addPlugin is first called.
     */
    List<BpePreDispatchPlugin> plugins;
    List<ServicePlugin> servicePlugins;

    /**
     * volatile so RPC threads see the flag set by close and answer with retCode -622.
     */
    volatile boolean shutdownFlag = false;

    public BpeEngine() {
        instance = this;
    }


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        ctx = applicationContext;
    }

    @PostConstruct
    public void init() {
        // SpringBootstrap.instance must already hold a running app here, since the service
        // metadata is read from it.
        serviceMetas = SpringBootstrap.instance.getRpcApp().getServiceMetas();
        // The engine itself is the timer callback, so expired keys come back through
        // timeout(Object).
        qte = new QuickTimerEngine(this);
        qte.setCheckInterval(timerInterval);
        qte.init();
    }

    @PreDestroy
    public void close() {
        shutdownFlag = true;
        if (servicePlugins != null) {
            // Plugins are closed in reverse list order, and the timer engine after all of them.
            for (int i = servicePlugins.size() - 1; i >= 0; i--) {
                ServicePlugin plugin = servicePlugins.get(i);
                plugin.close();
            }
        }
        qte.close();
        log.info("bpe engine closed");
    }

    public void setServicePlugins(List<ServicePlugin> servicePlugins) {
        this.servicePlugins = servicePlugins;
    }

    public void addPlugin(BpePreDispatchPlugin plugin) {
        if (plugins == null) {
            plugins = new ArrayList<>();
        }
        plugins.add(plugin);
    }

    public Object getBean(String beanName) {
        return ctx.getBean(beanName);
    }

    public void addLookup(String lookupName, ServicePlugin plugin) {
        // Duplicate names are rejected here; addLookupForce overwrites an existing entry instead.
        if (servicePluginMap.containsKey(lookupName)) {
            throw new RuntimeException("service already existed, lookupName=" + lookupName);
        }
        servicePluginMap.put(lookupName, plugin);
    }

    public void addLookupForce(String lookupName, ServicePlugin plugin) {
        servicePluginMap.put(lookupName, plugin);
    }

    public Long addTimer(int timeout, CompletableFuture<FlowRes> future) {
        // Each call gets a fresh key, which is returned so the caller can drop the entry through
        // futureCompleted if the future finishes before the timer.
        Long key = seq.incrementAndGet();
        data.put(key, future);
        qte.newTimer(timeout, key);
        return key;
    }

    @Override
    public void timeout(Object o) {
        Long key = (Long) o;
        // Removing first means a timer that fires after futureCompleted finds no entry and does
        // nothing; a future that is already done keeps its result.
        CompletableFuture<FlowRes> future = data.remove(key);
        if (future != null) {
            if (future.isDone()) {
                return;
            }
            // 超时错误码
            future.complete(FlowRes.failed(-802));
        }
    }

    public void futureCompleted(Long key) {
        data.remove(key);
    }

    public boolean hasMock() {
        return serviceMock != null;
    }

    public void setAsync(boolean sync) {
        // The argument is stored as the async flag, so true marks the thread as async.
        asyncFlag.set(sync);
    }

    public boolean isAsync() {
        // An unset flag on this thread counts as synchronous.
        return Boolean.TRUE.equals(asyncFlag.get());
    }

    public RpcClosure getRpcClosureCtx() {
        return rpcClosureCtx.get();
    }

    public void setRpcClosureCtx(RpcClosure closure) {
        rpcClosureCtx.set(closure);
    }

    public boolean isCalledFromRpc() {
        Boolean b = calledFromRpc.get();
        return b != null && b;
    }

    public void setCalledFromRpc(boolean b) {
        calledFromRpc.set(b);
    }

    /*
    将值为map的项中非String类型的key转换为String key
     */
    Map<String, Object> convertMap(Map<String, Object> map) {
        // The map is changed in place through entry.setValue and the same instance is returned;
        // null values and values that are not maps are left as they are.
        if (map.size() == 0) {
            return map;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value == null || !(value instanceof Map)) {
                continue;
            }
            entry.setValue(convertInnerMap((Map) value));
        }

        return map;

    }

    Map convertInnerMap(Map m0) {
        if (m0.size() ==0) {
            return m0;
        }
        // Only the first key is checked: if it is a String the whole map is returned unchanged.
        if (m0.keySet().iterator().next() instanceof String) {
            return m0;
        }
        // Every key is passed through TypeSafe.anyToString into a LinkedHashMap that keeps
        // iteration order; two keys with the same string form become one, with the later value
        // kept.
        Map result = new LinkedHashMap<>();
        for (Object e : m0.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            Object key = entry.getKey();
            Object value = entry.getValue();

            String key1 = TypeSafe.anyToString(key);
            result.put(key1, value);

        }
        return result;
    }

    /*
    rpc入口，异步调用bpe服务，结果通过closure返回
     */
    public Message receiveMessage(Message req) {
        // The thread-locals are set before any early return, so code running on this thread,
        // including pre-dispatch plugins, sees the RPC context.
        RpcClosure closure = ServerContext.closure(req);
        rpcClosureCtx.set(closure);
        calledFromRpc.set(true);

        RpcMeta meta = closure.getCtx().getMeta();
        int serviceId = meta.getServiceId();
        int msgId = meta.getMsgId();

        // Without a response class no reply can be built, so the request is dropped with null.
        Class cls = serviceMetas.findResClass(serviceId, msgId);
        if (cls == null) {
            log.error("message cls not found for serviceId=" + serviceId + ",msgId=" + msgId);
            return null;
        }

        // During shutdown a response holding only retCode -622 is returned at once, before plugins
        // or dispatch run.
        if (shutdownFlag) {
            Message.Builder resBuilder = ReflectionUtils.generateBuilder(cls);
            Map<String, Object> resMap = new HashMap<>();
            resMap.put("retCode", -622);
            Message resMessage = MapToMessage.toMessage(resBuilder, resMap);
            return resMessage;
        }

        if (plugins != null) {
            // The first plugin that returns non-null decides: the dummy message means it replies
            // by itself, and any other message is sent as the response; null moves on to the next
            // plugin.
            for (BpePreDispatchPlugin p : plugins) {
                Message res = p.preDispatch(req);
                if (res == ASYNC_DUMMY_MESSAGE) {
                    return null;
                } else if (res != null) {
                    return res;
                }
            }
        }

        Message.Builder resBuilder = ReflectionUtils.generateBuilder(cls);

        String serviceName = serviceMetas.getServiceName(serviceId);
        if (serviceName == null) {
            log.error("entry name not found for serviceId=" + serviceId + ",msgId="+msgId);
            return null;
        }
        String msgName = (String) serviceMetas.getMsgNames(serviceId).get(msgId);
        if (msgName == null) {
            log.error("msg name not found for serviceId=" + serviceId + ",msgId="+msgId);
            return null;
        }

        // Nested map values with non-String keys get String keys, so flows can read them by name.
        Map<String, Object> reqMap = convertMap(MessageToMap.toMap(req));

        // For example, service UserService with message getUser gives UserService.getUser, which
        // invokeOne lower-cases to userservice.getuser.
        String lookupName = serviceName + "." + msgName;
        FlowReq flowReq = new FlowReq(reqMap);
        // A positive RPC timeout replaces the FlowReq timeout; zero or negative keeps the FlowReq
        // default.
        int timeout = meta.getTimeout();
        if (timeout > 0) {
            flowReq.setTimeout(timeout);
        }

        setAsync(true);

        CompletableFuture<FlowRes> resFuture = invokeOne(true, new InvokeInfo(lookupName, flowReq, true));
        // Runs on whichever thread completes the future, so the RPC context is restored first; an
        // exception becomes retCode -820, and the values of the data map fill the response builder
        // created above.
        resFuture.whenComplete((res0, ex) -> {
            closure.restoreContext();
            FlowRes res = res0;
            if (ex != null) {
                log.error("exception", ex);
                res = FlowRes.failed(-820);  // 调用异常
            }
            Message resMessage = MapToMessage.toMessage(resBuilder, res.data().values());
            closure.done(resMessage);
        });

        // The reply is sent through closure.done in the callback above, not through this return
        // value.
        return null;
    }

    public FlowRes receiveMessage(String lookupName) {
        return receiveMessage(lookupName, new FlowReq());
    }

    public FlowRes receiveMessage(String lookupName, FlowReq req) {
        FlowRes res;
        try {
            setAsync(false);

            CompletableFuture<FlowRes> f = invokeOne(false, new InvokeInfo(lookupName, req, true));
            // Blocks the caller for up to the request timeout in milliseconds; expiry gives -802,
            // interruption -803, and any other failure -820 after logging.
            res = f.get(req.getTimeout(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            res = FlowRes.failed(-802);  // 超时错误码
        } catch (InterruptedException e) {
            res = FlowRes.failed(-803);  // 中断错误码
        } catch (Exception e) {
            log.error("exception", e);
            res = FlowRes.failed(-820);  // 调用异常
        }
        return res;
    }

    /**
     * Builds the request half of a flow log line with fields separated by '^'; traceId prints as
     * null without a trace context, and timeout appears only when it differs from
     * FlowReq.DEFAULT_TIMEOUT.
     */
    StringBuilder generateReqBuffer(InvokeInfo invokeInfo) {
        StringBuilder logBuff = new StringBuilder();
        String traceId = null;
        TraceContext ctx = Trace.currentContext();
        if (ctx != null && ctx.getTrace() != null) {
            traceId = ctx.getTrace().getTraceId();
        }
        logBuff.append("traceId:").append(traceId).append("^");
        logBuff.append("lookupName:").append(invokeInfo.getLookupName()).append("^");
        logBuff.append("req:").append(invokeInfo.getReq().getData().values()).append("^");
        if (invokeInfo.getReq().getTimeout() != FlowReq.DEFAULT_TIMEOUT) {
            logBuff.append("timeout:").append(invokeInfo.getReq().getTimeout()).append("^");
        }
        return logBuff;
    }

    void logResBuffer(StringBuilder logBuff, long t0, FlowRes res) {
        logBuff.append("res:").append(res.getData().values()).append("^");
        // Elapsed time is in microseconds: 2,500,000 ns gives ts:2500.
        long ts = (System.nanoTime() - t0) / 1000;
        logBuff.append("retCode:").append(res.retCode()).append("^");
        logBuff.append("ts:").append(ts);
        flowLog.debug(logBuff.toString());
    }

    public void startFlow(String lookupName, BpeContext4Junit bpeCtx) {
        // A null context means the call is not under a test, so this and the two methods below do
        // nothing.
        if (bpeCtx == null) {
            return;
        }
        bpeCtx.flowStarted(lookupName);
    }

    public void stopFlow(String lookupName, BpeContext4Junit bpeCtx) {
        if (bpeCtx == null) {
            return;
        }
        bpeCtx.flowEnded(lookupName);
    }

    void addInvoke(String lookupName, FlowReq req, FlowRes res, BpeContext4Junit bpeCtx) {
        if (bpeCtx == null) {
            return;
        }
        bpeCtx.addInvoke(lookupName, req, res);
    }

    /**
     * 根据查找名称调用服务。
     */
    public CompletableFuture<FlowRes> invokeOne(boolean isAsync, InvokeInfo invokeInfo) {
        // Name normalisation: " User.Get " becomes "user.get" before the lookup.
        String lookupName = invokeInfo.getLookupName().trim().toLowerCase();
        ServicePlugin p = servicePluginMap.get(lookupName);
        if (p != null) {
            // The timeout is adjusted before the log buffer and the timer read it, so both use the
            // plugin's value.
            p.adjustReqTimeout(lookupName, invokeInfo.getReq());
        }
        // Sampled once so that the request line and the later result line are either both written
        // or both skipped.
        boolean debugFlow = flowLog.isDebugEnabled();
        StringBuilder logBuff = debugFlow ? generateReqBuffer(invokeInfo) : null;

        TraceContext tctx = Trace.currentContext();
        // A test context exists only when the current trace carries the bpeContext variable.
        BpeContext4Junit bpeCtx = tctx != null ? (BpeContext4Junit) tctx.getVar("bpeContext") : null;
        boolean inTest = (bpeCtx != null);

        long t0 = debugFlow ? System.nanoTime() : 0;
        if (inTest) {
            startFlow(lookupName, bpeCtx);
        }
        // The mock is checked before the plugin lookup, so a mocked name answers even with no
        // registered plugin; a null mock result falls through to normal dispatch.
        if (serviceMock != null) {
            FlowRes res = serviceMock.mock(lookupName, invokeInfo.getReq());
            if (res != null) {
                CompletableFuture<FlowRes> resFuture = CompletableFuture.completedFuture(res);
                if (debugFlow || inTest) {
                    resFuture = resFuture.thenCompose(flowRes -> {
                        if (debugFlow) {
                            logResBuffer(logBuff, t0, flowRes);
                        }
                        if (inTest) {
                            addInvoke(lookupName, invokeInfo.getReq(), flowRes, bpeCtx);
                            stopFlow(lookupName, bpeCtx);
                        }
                        return CompletableFuture.completedFuture(flowRes);
                    });
                }
                return resFuture;
            }
        }
        // An unknown name completes at once with retCode -827 and a message naming the lookup.
        if (p == null) {
            log.error("service not found, lookupName={}", lookupName);
            String retMsg = "service not found, lookupName=" + lookupName;
            CompletableFuture<FlowRes> resFuture = CompletableFuture.completedFuture(FlowRes.failed(-827, retMsg));
            if (debugFlow || inTest) {
                resFuture = resFuture.thenCompose(flowRes -> {
                    if (debugFlow) {
                        logResBuffer(logBuff, t0, flowRes);
                    }
                    if (inTest) {
                        addInvoke(lookupName, invokeInfo.getReq(), flowRes, bpeCtx);
                        stopFlow(lookupName, bpeCtx);
                    }
                    return CompletableFuture.completedFuture(flowRes);
                });
            }
            return resFuture;
        }

        CompletableFuture<FlowRes> resFuture0 = p.service(lookupName, invokeInfo.getReq());
        CompletableFuture<FlowRes> resFuture = resFuture0;

        if (debugFlow || inTest) {
            resFuture = resFuture.thenCompose(flowRes -> {
                if (debugFlow) {
                    logResBuffer(logBuff, t0, flowRes);
                }
                if (inTest) {
                    addInvoke(lookupName, invokeInfo.getReq(), flowRes, bpeCtx);
                    // For a FlowServicePlugin the invoke is recorded, but stopFlow is not called
                    // here.
                    if (!(p instanceof FlowServicePlugin)) {
                        stopFlow(lookupName, bpeCtx);
                    }
                }
                return CompletableFuture.completedFuture(flowRes);
            });
        }

        // 非外部调用且插件自身不支持超时的，由定时器控制超时
        if (!invokeInfo.isFromOutside() && !p.supportTimeout() && !resFuture0.isDone()) {
            // The timer is armed on resFuture0, the plugin's own future, so an expiry completes it
            // with -802, and that value still passes through the logging stage; if the plugin
            // finishes first, the added stage removes the timer entry.
            int timeout = invokeInfo.getReq().getTimeout();
            Long timerKey = addTimer(timeout, resFuture0);
            resFuture = resFuture.thenCompose(flowRes -> {
                futureCompleted(timerKey);
                return CompletableFuture.completedFuture(flowRes);
            });
        }
        return resFuture;
    }

    public void invokeOneWithNoReply(InvokeInfo invokeInfo) {
        // Calls asynchronously and ignores the returned future.
        invokeOne(true, invokeInfo);
    }


    public String stringConfig(String key) {
        return stringConfig(key, null);
    }

    /**
     * Only a missing property gives the default; an empty string is returned as it is, unlike
     * intConfig and longConfig.
     */
    public String stringConfig(String key, String defaultValue) {
        String s = environment.getProperty(key);
        if (s == null) {
            return defaultValue;
        } else {
            return s;
        }
    }

    public int intConfig(String key) {
        return intConfig(key, 0);
    }

    public int intConfig(String key, int defaultValue) {
        String s = environment.getProperty(key);
        // A missing or empty property gives the default; otherwise the text is converted by
        // TypeSafe.anyToInt.
        if (s == null || s.isEmpty()) {
            return defaultValue;
        } else {
            return TypeSafe.anyToInt(s);
        }
    }

    public long longConfig(String key) {
        return longConfig(key, 0L);
    }

    public long longConfig(String key, long defaultValue) {
        String s = environment.getProperty(key);
        // Same rule as intConfig, with the conversion done by TypeSafe.anyToLong.
        if (s == null || s.isEmpty()) {
            return defaultValue;
        } else {
            return TypeSafe.anyToLong(s);
        }
    }

    public ServiceMock getServiceMock() {
        return serviceMock;
    }

    public void setServiceMock(ServiceMock serviceMock) {
        this.serviceMock = serviceMock;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

}
