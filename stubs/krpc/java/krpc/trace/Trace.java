// Stand-in for krpc, written from the project's callers: the thread's current trace context.
package krpc.trace;

import java.time.Instant;
import java.util.UUID;

import krpc.rpc.core.proto.RpcMeta;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Trace {

    static final Logger log = LoggerFactory.getLogger("krpc.trace");
    static final ThreadLocal<TraceContext> current = new ThreadLocal<>();

    static long nowMicros() {
        Instant now = Instant.now();
        return now.getEpochSecond() * 1000000 + now.getNano() / 1000;
    }

    static String newTraceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static TraceContext currentContext() {
        return current.get();
    }

    public static TraceContext newContext() {
        TraceContext ctx = new TraceContext(RpcMeta.Trace.newBuilder().setTraceId(newTraceId()).build(), "SERVER", "");
        current.set(ctx);
        return ctx;
    }

    public static TraceContext getOrNew() {
        TraceContext ctx = current.get();
        return ctx != null ? ctx : newContext();
    }

    /** Starts the server side of a call that came in with the given trace; an empty one gets a new id. */
    public static Span startForServer(RpcMeta.Trace trace, String type, String action, int serviceId, int msgId) {
        if (trace == null) {
            trace = RpcMeta.Trace.getDefaultInstance();
        }
        if (trace.getTraceId().isEmpty()) {
            trace = trace.toBuilder().setTraceId(newTraceId()).build();
        }
        TraceContext ctx = new TraceContext(trace, type, action);
        ctx.getRootSpan().setServiceIdMsgId(serviceId, msgId);
        current.set(ctx);
        return ctx.getRootSpan();
    }

    /** Starts a client span under the current call, making a context when there is none. */
    public static Span startAsync(String type, String action) {
        return getOrNew().getRootSpan().newChild(type, action);
    }

    /** Records a span that was timed by the caller. */
    public static void appendSpan(String type, String action, long startMicros, String status, long timeUsedMicros) {
        TraceContext ctx = current.get();
        if (ctx == null) {
            return;
        }
        Span span = ctx.getRootSpan().newChild(type, action);
        span.timeUsedMicros = timeUsedMicros;
        span.status = status;
    }

    public static void clearContext() {
        current.remove();
    }

    public static void restoreContext(TraceContext ctx) {
        if (ctx == null) {
            current.remove();
        } else {
            current.set(ctx);
        }
    }

    /** Same as restoreContext, for a context whose server call may already have ended. */
    public static void restoreDetachedContext(TraceContext ctx) {
        restoreContext(ctx);
    }

    static RpcMeta.Trace currentTrace() {
        TraceContext ctx = current.get();
        return ctx == null ? RpcMeta.Trace.getDefaultInstance() : ctx.getTrace();
    }

    public static String currentAtpId() {
        return currentTrace().getAtpId();
    }

    public static String currentDyeing() {
        return currentTrace().getDyeing();
    }

    public static String currentMockSource() {
        return currentTrace().getMockSource();
    }

    public static String currentStressDyeing() {
        return currentTrace().getStressDyeing();
    }

    public static boolean isStress() {
        return !currentStressDyeing().isEmpty();
    }

    public static boolean hasAtpId() {
        return !currentAtpId().isEmpty();
    }

    public static String getTagForRpc(String key) {
        TraceContext ctx = current.get();
        return ctx == null ? null : ctx.getTagsMapForRpc().get(key);
    }

    public static void tagForRpc(String key, String value) {
        TraceContext ctx = current.get();
        if (ctx != null) {
            ctx.tagForRpc(key, value);
        }
    }
}
