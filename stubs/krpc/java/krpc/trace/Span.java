// Stand-in for krpc, written from the project's callers: one timed step of a trace.
package krpc.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Span {

    final TraceContext ctx;
    final String spanId;
    final String type;
    String action;
    final long startMicros;
    long timeUsedMicros = -1;
    String status = "UNSET";
    String data;
    int serviceId;
    int msgId;
    Map<String, String> tags;
    List<String> events;
    int childSeq = 0;

    Span(TraceContext ctx, String spanId, String type, String action, long startMicros) {
        this.ctx = ctx;
        this.spanId = spanId;
        this.type = type;
        this.action = action;
        this.startMicros = startMicros;
    }

    public synchronized Span newChild(String type, String action) {
        Span child = new Span(ctx, spanId + "." + (++childSeq), type, action, Trace.nowMicros());
        ctx.addSpan(child);
        return child;
    }

    public void stop(boolean ok) {
        if (timeUsedMicros >= 0) {
            return;
        }
        timeUsedMicros = Trace.nowMicros() - startMicros;
        status = ok ? "SUCCESS" : "ERROR";
        Trace.log.debug("span stopped, traceId={}, spanId={}, type={}, action={}, status={}, timeUsedMicros={}",
                ctx.getTrace().getTraceId(), spanId, type, action, status, timeUsedMicros);
    }

    public void changeAction(String action) {
        this.action = action;
    }

    public synchronized void tag(String key, String value) {
        if (tags == null) {
            tags = new LinkedHashMap<>();
        }
        tags.put(key, value);
    }

    public synchronized void logEvent(String type, String name, String status, String data) {
        if (events == null) {
            events = new ArrayList<>();
        }
        events.add(type + ":" + name + ":" + status + ":" + data);
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setServiceIdMsgId(int serviceId, int msgId) {
        this.serviceId = serviceId;
        this.msgId = msgId;
    }

    public String getAction() {
        return action;
    }

    public String getSpanId() {
        return spanId;
    }

    public long getStartMicros() {
        return startMicros;
    }

    public String getStatus() {
        return status;
    }

    /** Time from start to stop; for a span not yet stopped, the time so far. */
    public long getTimeUsedMicros() {
        return timeUsedMicros >= 0 ? timeUsedMicros : Trace.nowMicros() - startMicros;
    }
}
