// Stand-in for krpc, written from the project's callers: replies to a server call after the serving method has returned.
package krpc.rpc.core;

import com.google.protobuf.Message;

import krpc.trace.Trace;

public class RpcClosure {

    final ServerContextData ctx;
    final Message req;

    RpcClosure(ServerContextData ctx, Message req) {
        this.ctx = ctx;
        this.req = req;
    }

    public ServerContextData getCtx() {
        return ctx;
    }

    public Message getReq() {
        return req;
    }

    /** Puts the call's server and trace context back on the current thread. */
    public void restoreContext() {
        ServerContext.set(ctx);
        Trace.restoreContext(ctx.getTraceContext());
    }

    public void done(Message res) {
        if (ctx.getTraceContext() != null) {
            ctx.getTraceContext().stopForServer(ReflectionUtils.getRetCode(res));
        }
        if (ctx.reply != null) {
            ctx.reply.complete(res);
        }
    }
}
