// Stand-in for krpc, written from the project's callers: the settings a caller made for its next RPC call.
package krpc.rpc.core;

import krpc.rpc.core.proto.RpcMeta;

public class ClientContextExchangeInfo {

    int timeout;
    String connId;
    String dyeing;
    String stressDyeing;
    String mockSource;
    String clientId;
    RpcMeta.Biz biz;
    int retrierMaxTimes;
    int[] retrierWaitSeconds;

    public String getStressDyeing() {
        return stressDyeing;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getDyeing() {
        return dyeing;
    }

    public String getMockSource() {
        return mockSource;
    }

    public RpcMeta.Biz getBiz() {
        return biz;
    }

    public int getRetrierMaxTimes() {
        return retrierMaxTimes;
    }

    public int[] getRetrierWaitSeconds() {
        return retrierWaitSeconds;
    }
}
