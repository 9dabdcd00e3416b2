// Stand-in for krpc, written from the project's callers: per-thread settings for the next RPC call; the client takes them with removeExchangeInfo.
package krpc.rpc.core;

import krpc.rpc.core.proto.RpcMeta;

public class ClientContext {

    static final ThreadLocal<ClientContextExchangeInfo> info = new ThreadLocal<>();

    static ClientContextExchangeInfo info() {
        ClientContextExchangeInfo i = info.get();
        if (i == null) {
            i = new ClientContextExchangeInfo();
            info.set(i);
        }
        return i;
    }

    public static ClientContextExchangeInfo removeExchangeInfo() {
        ClientContextExchangeInfo i = info.get();
        info.remove();
        return i;
    }

    public static void setTimeout(int timeout) {
        info().timeout = timeout;
    }

    public static void setConnId(String connId) {
        info().connId = connId;
    }

    public static void setDyeing(String dyeing) {
        info().dyeing = dyeing;
    }

    public static void setStressDyeing(String stressDyeing) {
        info().stressDyeing = stressDyeing;
    }

    public static void setMockSource(String mockSource) {
        info().mockSource = mockSource;
    }

    public static void setClientId(String clientId) {
        info().clientId = clientId;
    }

    public static void setBiz(RpcMeta.Biz biz) {
        info().biz = biz;
    }

    public static void setRetrier(int maxTimes, int[] waitSeconds) {
        ClientContextExchangeInfo i = info();
        i.retrierMaxTimes = maxTimes;
        i.retrierWaitSeconds = waitSeconds;
    }
}
