// Stand-in for krpc, written from the project's callers: the server side of one call: connection, metadata, trace and where the reply goes.
package krpc.rpc.core;

import com.google.protobuf.Message;

import java.util.concurrent.CompletableFuture;

import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.TraceContext;

public class ServerContextData {

    final String connId;
    final RpcMeta meta;
    final TraceContext traceContext;
    final CompletableFuture<Message> reply;

    public ServerContextData(String connId, RpcMeta meta, TraceContext traceContext) {
        this(connId, meta, traceContext, null);
    }

    /** reply completes with the response given to the call's closure. */
    public ServerContextData(String connId, RpcMeta meta, TraceContext traceContext, CompletableFuture<Message> reply) {
        this.connId = connId;
        this.meta = meta;
        this.traceContext = traceContext;
        this.reply = reply;
    }

    public String getConnId() {
        return connId;
    }

    public RpcMeta getMeta() {
        return meta;
    }

    public TraceContext getTraceContext() {
        return traceContext;
    }
}
