// Stand-in for krpc, written from the project's callers: the trace of one call, its spans,
// variables and the tags passed on to outgoing RPC calls.
package krpc.trace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import krpc.rpc.core.proto.RpcMeta;

public class TraceContext {

    final RpcMeta.Trace trace;
    final Span rootSpan;
    final List<Span> spans = new ArrayList<>();
    final Map<String, Object> vars = new ConcurrentHashMap<>();
    final Map<String, String> tagsForRpc = new ConcurrentHashMap<>();

    TraceContext(RpcMeta.Trace trace, String type, String action) {
        this.trace = trace;
        String spanId = trace.getSpanId().isEmpty() ? "1" : trace.getSpanId();
        this.rootSpan = new Span(this, spanId, type, action, Trace.nowMicros());
    }

    synchronized void addSpan(Span span) {
        spans.add(span);
    }

    Span getRootSpan() {
        return rootSpan;
    }

    public RpcMeta.Trace getTrace() {
        return trace;
    }

    public Object getVar(String key) {
        return vars.get(key);
    }

    /** A null value removes the variable. */
    public void setVar(String key, Object value) {
        if (value == null) {
            vars.remove(key);
        } else {
            vars.put(key, value);
        }
    }

    public void tagForRpc(String key, String value) {
        if (value == null) {
            tagsForRpc.remove(key);
        } else {
            tagsForRpc.put(key, value);
        }
    }

    public Map<String, String> getTagsMapForRpc() {
        return tagsForRpc;
    }

    /** Ends the server side of the call: the root span succeeds when retCode is 0. */
    public void stopForServer(int retCode) {
        rootSpan.stop(retCode == 0);
    }
}
