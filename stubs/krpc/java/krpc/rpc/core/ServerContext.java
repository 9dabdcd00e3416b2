// Stand-in for krpc, written from the project's callers: the thread's current server call.
package krpc.rpc.core;

import com.google.protobuf.Message;

public class ServerContext {

    static final ThreadLocal<ServerContextData> current = new ThreadLocal<>();

    public static ServerContextData get() {
        return current.get();
    }

    public static void set(ServerContextData data) {
        current.set(data);
    }

    public static void remove() {
        current.remove();
    }

    /** A closure that replies to the current call later, from any thread. */
    public static RpcClosure closure(Message req) {
        return new RpcClosure(current.get(), req);
    }
}
