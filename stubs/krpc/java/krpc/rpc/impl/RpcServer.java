// Stand-in for krpc, written from the project's callers: serves the app's services inside this
// JVM (no network transport). A serving method may return its reply, or return null and reply
// later through ServerContext.closure(req).done(res).
package krpc.rpc.impl;

import com.google.protobuf.Message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import krpc.common.NamedThreadFactory;
import krpc.common.RetCodes;
import krpc.rpc.core.ReflectionUtils;
import krpc.rpc.core.RpcCallable;
import krpc.rpc.core.ServerContext;
import krpc.rpc.core.ServerContextData;
import krpc.rpc.core.ServiceMetas;
import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcServer implements RpcCallable {

    static final Logger log = LoggerFactory.getLogger(RpcServer.class);

    final ServiceMetas serviceMetas;
    final Function<Class<?>, Object> implFinder;
    final Map<Integer, Object> impls = new ConcurrentHashMap<>();
    final HashSet<Integer> referers = new HashSet<>();
    final AtomicInteger seq = new AtomicInteger();
    final ExecutorService workers = Executors.newCachedThreadPool(new NamedThreadFactory("krpc_server_worker"));
    int timeout = 3000;

    /** implFinder gives the object serving an interface, e.g. the Spring bean of that type. */
    public RpcServer(ServiceMetas serviceMetas, Function<Class<?>, Object> implFinder) {
        this.serviceMetas = serviceMetas;
        this.implFinder = implFinder;
    }

    /** Ids of the services this server's clients may be called back on; none without a transport. */
    public HashSet<Integer> getReferers() {
        return referers;
    }

    public boolean serves(int serviceId) {
        return serviceMetas.getServiceIds().contains(serviceId);
    }

    @Override
    public int getTimeout(int serviceId, int msgId) {
        return timeout;
    }

    @Override
    public CompletableFuture<Message> callAsync(int serviceId, int msgId, Message req) {
        TraceContext caller = Trace.currentContext();
        RpcMeta.Trace trace = caller == null ? null : caller.getTrace();
        RpcMeta meta = RpcMeta.newBuilder().setDirection(RpcMeta.Direction.REQUEST).setServiceId(serviceId)
                .setMsgId(msgId).setSequence(seq.incrementAndGet()).setTimeout(timeout)
                .setTrace(trace == null ? RpcMeta.Trace.getDefaultInstance() : trace).build();
        return call(meta, req);
    }

    /** Serves one request with the given metadata on a worker thread. */
    public CompletableFuture<Message> call(RpcMeta meta, Message req) {
        CompletableFuture<Message> reply = new CompletableFuture<>();
        int serviceId = meta.getServiceId();
        int msgId = meta.getMsgId();
        Method m = serviceMetas.findMethod(serviceId, msgId);
        if (m == null || !serves(serviceId)) {
            reply.completeExceptionally(new IllegalStateException("service not found, serviceId=" + serviceId + ",msgId=" + msgId));
            return reply;
        }
        workers.execute(() -> {
            String action = serviceMetas.getServiceName(serviceId) + "." + m.getName();
            Trace.startForServer(meta.getTrace(), "RPCSERVER", action, serviceId, msgId);
            TraceContext tctx = Trace.currentContext();
            ServerContext.set(new ServerContextData("inproc:" + meta.getSequence(), meta, tctx, reply));
            try {
                Object impl = impls.computeIfAbsent(serviceId, id -> implFinder.apply(serviceMetas.getInterface(id)));
                Message res = (Message) m.invoke(impl, req);
                if (res != null) {
                    ServerContext.closure(req).done(res);
                }
            } catch (Throwable e) {
                Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
                log.error("service exception, action=" + action, t);
                ServerContext.closure(req).done(errorResponse(m.getReturnType(), RetCodes.getExceptionRetCode(t)));
            } finally {
                ServerContext.remove();
                Trace.clearContext();
            }
        });
        return reply;
    }

    /** A response of class resCls carrying only retCode. */
    static Message errorResponse(Class<?> resCls, int retCode) {
        Message.Builder b = ReflectionUtils.generateBuilder(resCls);
        b.setField(b.getDescriptorForType().findFieldByName("retCode"), retCode);
        return b.build();
    }

    public void close() {
        workers.shutdown();
    }
}
