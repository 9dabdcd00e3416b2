/*
 * Base class for flows, giving them one static validator whose rules are registered with a default
 * return code of -702, and builders that chain up to nine key/value pairs into request, response
 * or map objects. It also forwards config lookups to the injected engine and has a post method
 * that hands a request to the engine as a one-way asynchronous call. A flow counts as running
 * under a test harness when the current trace context carries a "bpeContext" variable; saveVar
 * then records values there under the flow's annotation value. bpeEngine must be set before post
 * or any config getter is used, since both dereference it directly.
 */
package com.garnovel.common.bpe;

import com.garnovel.common.bpe.annotations.Flow;

import java.util.ArrayList;
import java.util.List;

import krpc.rpc.core.RpcClosure;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFlow {
    /**
     * Static, so every subclass shares this one service; validate tells flows apart only by the
     * class name it passes in.
     */
    protected static ValidatorService validatorService = new ValidatorService();
    protected BpeEngine bpeEngine;

    /**
     * The four overloads differ only in which of return code and message the caller supplies; a
     * missing code becomes -702 and a missing message is passed as null.
     */
    protected static void addRule(String names, String rules) {
        validatorService.addRule(names, rules, -702, null);
    }

    protected static void addRule(String names, String rules, int retCode) {
        validatorService.addRule(names, rules, retCode, null);
    }

    protected static void addRule(String names, String rules, String retMsg) {
        validatorService.addRule(names, rules, -702, retMsg);
    }

    protected static void addRule(String names, String rules, int retCode, String retMsg) {
        validatorService.addRule(names, rules, retCode, retMsg);
    }

    protected FlowRes validate(FlowReq req) {
        // getClass() gives the runtime subclass, so the key is the concrete flow's fully qualified
        // name, never BaseFlow's.
        String flowName = this.getClass().getName();
        return validatorService.validate(flowName, req);
    }


    /**
     * True only when a trace context exists and holds a non-null "bpeContext"; a value of another
     * type under that name makes the cast throw ClassCastException instead of returning false.
     */
    protected boolean inTest() {
        TraceContext tctx = Trace.currentContext();
        if (tctx == null) {
            return false;
        }
        BpeContext4Junit bpeCtx = (BpeContext4Junit) tctx.getVar("bpeContext");

        return bpeCtx != null;
    }

    /**
     * Outside a test context (no trace context or no "bpeContext") the value is dropped without
     * error.
     */
    protected void saveVar(String key, Object value) {
        TraceContext tctx = Trace.currentContext();
        if (tctx == null) {
            return;
        }
        BpeContext4Junit bpeCtx = (BpeContext4Junit) tctx.getVar("bpeContext");
        if (bpeCtx == null) {
            return;
        }

        // When a test context is present, the subclass must carry the Flow annotation; otherwise
        // getAnnotation returns null and the next line throws NullPointerException.
        Flow flowCls = this.getClass().getAnnotation(Flow.class);
        String lookupName = flowCls.value();

        bpeCtx.addVar(lookupName, key, value);
    }

    /**
     * Per-instance logger named after the runtime subclass, so log lines show the concrete flow.
     */
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    public List<FlowMap> list() {
        return new ArrayList<>();
    }

    public FlowMap map() {
        return new FlowMap();
    }

    public FlowReq req() {
        return new FlowReq();
    }

    public FlowReq req(String key, Object value) {
        return new FlowReq(key, value);
    }

    /**
     * Extra pairs are appended in argument order, so req("a", 1, "b", 2) adds "a" first, then "b";
     * how a repeated key is handled is up to FlowReq.append.
     */
    public FlowReq req(String key, Object value, String m1, Object m2) {
        return new FlowReq(key, value).append(m1, m2);
    }

    public FlowReq req(String key, Object value, String m1, Object m2, String m3, Object m4) {
        return new FlowReq(key, value).append(m1, m2).append(m3, m4);
    }

    public FlowReq req(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6) {
        return new FlowReq(key, value).append(m1, m2).append(m3, m4).append(m5, m6);
    }

    public FlowReq req(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6,
                       String m7, Object m8) {
        return new FlowReq(key, value).append(m1, m2).append(m3, m4).append(m5, m6).append(m7, m8);
    }

    public FlowReq req(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6,
                       String m7, Object m8, String m9, Object m10) {
        return new FlowReq(key, value).append(m1, m2).append(m3, m4).append(m5, m6).append(m7, m8)
                .append(m9, m10);
    }

    public FlowReq req(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6,
                       String m7, Object m8, String m9, Object m10, String m11, Object m12) {
        return new FlowReq(key, value).append(m1, m2).append(m3, m4).append(m5, m6).append(m7, m8)
                .append(m9, m10).append(m11, m12);
    }

    public FlowReq req(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6,
                       String m7, Object m8, String m9, Object m10, String m11, Object m12, String m13, Object m14) {
        return new FlowReq(key, value).append(m1, m2).append(m3, m4).append(m5, m6).append(m7, m8)
                .append(m9, m10).append(m11, m12).append(m13, m14);
    }

    public FlowReq req(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6,
                       String m7, Object m8, String m9, Object m10, String m11, Object m12, String m13, Object m14,
                       String m15, Object m16) {
        return new FlowReq(key, value).append(m1, m2).append(m3, m4).append(m5, m6).append(m7, m8)
                .append(m9, m10).append(m11, m12).append(m13, m14).append(m15, m16);
    }

    /**
     * Same chaining as the req overloads, but the result is a FlowRes carrying the pairs as data.
     */
    public FlowRes res(String key, Object value) {
        return new FlowRes(key, value);
    }

    public FlowRes res(String key, Object value, String m1, Object m2) {
        return new FlowRes(key, value).append(m1, m2);
    }

    public FlowRes res(String key, Object value, String m1, Object m2, String m3, Object m4) {
        return new FlowRes(key, value).append(m1, m2).append(m3, m4);
    }

    public FlowRes res(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6) {
        return new FlowRes(key, value).append(m1, m2).append(m3, m4).append(m5, m6);
    }

    public FlowRes res(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6,
                       String m7, Object m8) {
        return new FlowRes(key, value).append(m1, m2).append(m3, m4).append(m5, m6).append(m7, m8);
    }

    public FlowRes res(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6,
                       String m7, Object m8, String m9, Object m10) {
        return new FlowRes(key, value).append(m1, m2).append(m3, m4).append(m5, m6).append(m7, m8)
                .append(m9, m10);
    }

    public FlowRes res(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6,
                       String m7, Object m8, String m9, Object m10, String m11, Object m12) {
        return new FlowRes(key, value).append(m1, m2).append(m3, m4).append(m5, m6).append(m7, m8)
                .append(m9, m10).append(m11, m12);
    }

    public FlowRes res(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6,
                       String m7, Object m8, String m9, Object m10, String m11, Object m12, String m13, Object m14) {
        return new FlowRes(key, value).append(m1, m2).append(m3, m4).append(m5, m6).append(m7, m8)
                .append(m9, m10).append(m11, m12).append(m13, m14);
    }

    public FlowRes res(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6,
                       String m7, Object m8, String m9, Object m10, String m11, Object m12, String m13, Object m14,
                       String m15, Object m16) {
        return new FlowRes(key, value).append(m1, m2).append(m3, m4).append(m5, m6).append(m7, m8)
                .append(m9, m10).append(m11, m12).append(m13, m14).append(m15, m16);
    }

    /**
     * ok uses the no-argument constructor; the failed overloads pass the code and the message, or
     * null for the message, to the two-argument constructor.
     */
    public FlowRes ok() {
        return new FlowRes();
    }

    public FlowRes failed(int retCode) {
        return new FlowRes(retCode, null);
    }

    public FlowRes failed(int retCode, String retMsg) {
        return new FlowRes(retCode, retMsg);
    }

    /**
     * Same chaining as req and res, producing a bare FlowMap.
     */
    public FlowMap map(String key, Object value) {
        return new FlowMap(key, value);
    }

    public FlowMap map(String key, Object value, String m1, Object m2) {
        return new FlowMap(key, value).append(m1, m2);
    }

    public FlowMap map(String key, Object value, String m1, Object m2, String m3, Object m4) {
        return new FlowMap(key, value).append(m1, m2).append(m3, m4);
    }

    public FlowMap map(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6) {
        return new FlowMap(key, value).append(m1, m2).append(m3, m4).append(m5, m6);
    }

    public FlowMap map(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6,
                       String m7, Object m8) {
        return new FlowMap(key, value).append(m1, m2).append(m3, m4).append(m5, m6).append(m7, m8);
    }

    public FlowMap map(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6,
                       String m7, Object m8, String m9, Object m10) {
        return new FlowMap(key, value).append(m1, m2).append(m3, m4).append(m5, m6).append(m7, m8)
                .append(m9, m10);
    }

    public FlowMap map(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6,
                       String m7, Object m8, String m9, Object m10, String m11, Object m12) {
        return new FlowMap(key, value).append(m1, m2).append(m3, m4).append(m5, m6).append(m7, m8)
                .append(m9, m10).append(m11, m12);
    }

    public FlowMap map(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6,
                       String m7, Object m8, String m9, Object m10, String m11, Object m12, String m13, Object m14) {
        return new FlowMap(key, value).append(m1, m2).append(m3, m4).append(m5, m6).append(m7, m8)
                .append(m9, m10).append(m11, m12).append(m13, m14);
    }

    public FlowMap map(String key, Object value, String m1, Object m2, String m3, Object m4, String m5, Object m6,
                       String m7, Object m8, String m9, Object m10, String m11, Object m12, String m13, Object m14,
                       String m15, Object m16) {
        return new FlowMap(key, value).append(m1, m2).append(m3, m4).append(m5, m6).append(m7, m8)
                .append(m9, m10).append(m11, m12).append(m13, m14).append(m15, m16);
    }

    /**
     * Only packages the lookup name and request; nothing is invoked until the result is handed to
     * the engine.
     */
    protected InvokeInfo invokeFuture(String lookupName, FlowReq req) {
        return new InvokeInfo(lookupName, req);
    }

    /**
     * Around a one-way call, saves the engine's current closure and trace context, clears the
     * closure and calls Trace.restoreDetachedContext on the saved context. It copies "bpeContext"
     * onto whatever context is then current, so a test harness still sees the posted flow. It then
     * puts the closure and original context back so the calling flow continues unchanged. With no
     * current trace context, no swapping is done and the call is made directly.
     */
    protected void post(String lookupName, FlowReq req) {
        RpcClosure closure = bpeEngine.rpcClosureCtx.get();
        TraceContext tmp = Trace.currentContext();
        if (tmp != null) {
            bpeEngine.rpcClosureCtx.remove();
            Trace.restoreDetachedContext(tmp);

            Object bpeContext = tmp.getVar("bpeContext");
            if (bpeContext != null) {
                TraceContext curr = Trace.currentContext();
                if (curr != null) {
                    curr.setVar("bpeContext", bpeContext);
                }
            }
        }

        // The engine is switched to async mode before the call and is not switched back here.
        bpeEngine.setAsync(true);
        bpeEngine.invokeOneWithNoReply(invokeFuture(lookupName, req));

        // Restoring only when tmp was non-null mirrors the save above; the closure captured before
        // the swap is reinstated.
        if (tmp != null) {
            bpeEngine.rpcClosureCtx.set(closure);
            Trace.restoreContext(tmp);
        }
    }

    /**
     * Config getters delegate to the engine; the overloads that take a default pass it through
     * unchanged.
     */
    public String stringConfig(String key) {
        return bpeEngine.stringConfig(key);
    }

    public int intConfig(String key) {
        return bpeEngine.intConfig(key);
    }

    public long longConfig(String key) {
        return bpeEngine.longConfig(key);
    }

    public String stringConfig(String key, String defaultValue) {
        return bpeEngine.stringConfig(key, defaultValue);
    }

    public int intConfig(String key, int defaultValue) {
        return bpeEngine.intConfig(key, defaultValue);

    }

    public long longConfig(String key, long defaultValue) {
        return bpeEngine.longConfig(key, defaultValue);
    }
}
