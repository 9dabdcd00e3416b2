// Stand-in for krpc, written from the project's callers: calls the services an app refers to.
// Without a network transport, a call reaches the RpcServer in this JVM that serves the service.
package krpc.rpc.impl;

import com.google.protobuf.Message;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import krpc.common.Dyeing;
import krpc.common.NamedThreadFactory;
import krpc.common.RetCodes;
import krpc.rpc.core.ClientContext;
import krpc.rpc.core.ClientContextExchangeInfo;
import krpc.rpc.core.ReflectionUtils;
import krpc.rpc.core.RpcCallable;
import krpc.rpc.core.ServiceMetas;
import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

public class RpcClient implements RpcCallable {

    final ServiceMetas serviceMetas;
    final Collection<RpcServer> servers;
    final HashSet<Integer> referers = new HashSet<>();
    final Map<Integer, Integer> timeouts = new HashMap<>();
    final ScheduledExecutorService retryTimer = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("krpc_client_retrier"));

    /** servers: the app's servers, where calls are delivered. */
    public RpcClient(ServiceMetas serviceMetas, Collection<RpcServer> servers) {
        this.serviceMetas = serviceMetas;
        this.servers = servers;
    }

    public void addReferer(int serviceId, int timeout) {
        referers.add(serviceId);
        timeouts.put(serviceId, timeout);
    }

    public HashSet<Integer> getReferers() {
        return referers;
    }

    @Override
    public int getTimeout(int serviceId, int msgId) {
        return timeouts.getOrDefault(serviceId, 3000);
    }

    @Override
    public CompletableFuture<Message> callAsync(int serviceId, int msgId, Message req) {
        ClientContextExchangeInfo info = ClientContext.removeExchangeInfo();
        int timeout = info != null && info.getTimeout() > 0 ? info.getTimeout() : getTimeout(serviceId, msgId);
        RpcMeta meta = RpcMeta.newBuilder().setDirection(RpcMeta.Direction.REQUEST).setServiceId(serviceId)
                .setMsgId(msgId).setTimeout(timeout).setTrace(outgoingTrace(info))
                .setBiz(info != null && info.getBiz() != null ? info.getBiz() : RpcMeta.Biz.getDefaultInstance()).build();
        CompletableFuture<Message> res = send(meta, req);
        if (info != null && info.getRetrierWaitSeconds() != null) {
            res.thenAccept(m -> retryIfFailed(meta, req, m, info.getRetrierMaxTimes(), info.getRetrierWaitSeconds(), 0));
        }
        return res;
    }

    /** The caller's trace with a new span id, carrying the dyeing set for this call. */
    RpcMeta.Trace outgoingTrace(ClientContextExchangeInfo info) {
        TraceContext ctx = Trace.currentContext();
        RpcMeta.Trace.Builder b = ctx == null ? RpcMeta.Trace.newBuilder() : ctx.getTrace().toBuilder();
        if (ctx != null) {
            b.setParentSpanId(ctx.getTrace().getSpanId());
            b.setSpanId(Trace.startAsync("RPCCLIENT", "").getSpanId());
        }
        String dyeing = info != null && info.getDyeing() != null ? info.getDyeing() : b.getDyeing();
        b.setDyeing(dyeing.isEmpty() ? Dyeing.dyeingGlobal : dyeing);
        if (info != null && info.getStressDyeing() != null) {
            b.setStressDyeing(info.getStressDyeing());
        }
        if (info != null && info.getMockSource() != null) {
            b.setMockSource(info.getMockSource());
        }
        return b.build();
    }

    CompletableFuture<Message> send(RpcMeta meta, Message req) {
        Class<?> resCls = serviceMetas.findResClass(meta.getServiceId(), meta.getMsgId());
        for (RpcServer server : servers) {
            if (server.serves(meta.getServiceId())) {
                return server.call(meta, req)
                        .completeOnTimeout(RpcServer.errorResponse(resCls, RetCodes.TIMEOUT), meta.getTimeout(), TimeUnit.MILLISECONDS);
            }
        }
        return CompletableFuture.completedFuture(RpcServer.errorResponse(resCls, RetCodes.CONNECTION_ERROR));
    }

    /** Sends the call again after waitSeconds while it fails with a code worth retrying. */
    void retryIfFailed(RpcMeta meta, Message req, Message res, int maxTimes, int[] waitSeconds, int times) {
        int retCode = ReflectionUtils.getRetCode(res);
        if (retCode == 0 || !RetCodes.canRecover(retCode) || times >= maxTimes) {
            return;
        }
        int wait = waitSeconds[Math.min(times, waitSeconds.length - 1)];
        retryTimer.schedule(() -> send(meta, req).thenAccept(m -> retryIfFailed(meta, req, m, maxTimes, waitSeconds, times + 1)),
                wait, TimeUnit.SECONDS);
    }

    public void close() {
        retryTimer.shutdownNow();
    }
}
