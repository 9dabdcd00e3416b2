// Stand-in for krpc, written from the project's callers: a call to or from something that is not an RPC service (db, http, ...), as the monitor
// reports it.
package krpc.rpc.core;

import krpc.rpc.core.proto.RpcMeta;

public class VirtualServiceClosure {

    final boolean isServer;
    final int serviceId;
    final int msgId;
    final String msgName;
    int retCode;
    long timeUsedMicros;
    long responseTimeMicros;
    String traceId = "";

    VirtualServiceClosure(boolean isServer, int serviceId, int msgId, String msgName) {
        this.isServer = isServer;
        this.serviceId = serviceId;
        this.msgId = msgId;
        this.msgName = msgName;
    }

    public static VirtualServiceClosure newClientClosure(int serviceId, int msgId, String msgName) {
        return new VirtualServiceClosure(false, serviceId, msgId, msgName);
    }

    public static VirtualServiceClosure newServerClosure(int serviceId, int msgId, String msgName) {
        return new VirtualServiceClosure(true, serviceId, msgId, msgName);
    }

    public VirtualServiceClosure setRetCode(int retCode) {
        this.retCode = retCode;
        return this;
    }

    public VirtualServiceClosure setTimeUsedMicros(long timeUsedMicros) {
        this.timeUsedMicros = timeUsedMicros;
        return this;
    }

    public void setResponseTimeMicros(long responseTimeMicros) {
        this.responseTimeMicros = responseTimeMicros;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setStressAndAtp(RpcMeta.Trace trace) {
        if (trace != null) {
            this.traceId = trace.getTraceId();
        }
    }

    public boolean isServer() {
        return isServer;
    }

    public int getServiceId() {
        return serviceId;
    }

    public int getMsgId() {
        return msgId;
    }

    public String getMsgName() {
        return msgName;
    }

    public int getRetCode() {
        return retCode;
    }

    public long getTimeUsedMicros() {
        return timeUsedMicros;
    }

    public long getResponseTimeMicros() {
        return responseTimeMicros;
    }

    public String getTraceId() {
        return traceId;
    }
}
