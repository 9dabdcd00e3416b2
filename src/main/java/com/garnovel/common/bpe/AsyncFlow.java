/*
 * Runs a flow in asynchronous steps and completes resFuture with its answer. validateThenEntry
 * validates req, then runs preEntry or entry. A step may start calls with invoke or a timer with
 * sleep, which parks their futures in callFutures. When these complete, allResultsReceived or
 * sleepEnded runs on pool, restores the saved context and runs the callback as the next step. A
 * step that starts nothing further ends the flow and replies from the recorded results, unless a
 * reply was already made.
 */
package com.garnovel.common.bpe;

import com.garnovel.common.envconfig.EnvGlobal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;

import krpc.common.OOMDetector;
import krpc.rpc.bootstrap.spring.AlarmUtils;
import krpc.rpc.core.RpcClosure;
import krpc.rpc.core.ServerContext;
import krpc.rpc.util.IpUtils;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

public abstract class AsyncFlow extends BaseFlow {

    /**
     * Executor on which every invoke and sleep callback runs.
     */
    protected ThreadPoolExecutor pool;
    /**
     * Either an RpcClosure or a TraceContext, restored on the pool thread before each callback so
     * the callback sees the caller's context; any other type is ignored.
     */
    protected Object context;
    /**
     * Name passed to the test context's flowEnded when the flow stops.
     */
    protected String lookupName;
    protected FlowReq req;
    /**
     * Holds the flow's single answer; reply and the end-of-step checks test isDone, so later
     * answers are dropped.
     */
    protected CompletableFuture<FlowRes> resFuture;

    /**
     * First step. Returning with nothing pending and no reply answers ok(), because no call
     * results exist yet.
     */
    public abstract void entry();

    /**
     * When true, validateThenEntry runs preEntry instead of entry; the default preEntry just runs
     * entry.
     */
    protected boolean hasPreEntry() {
        return false;
    }
    protected void preEntry() {
        entry();
    }
    
    /**
     * Non-null exactly while an invoke or sleep is pending, so a second one in the same step
     * throws. The completion handler clears it before running the callback.
     */
    private CompletableFuture<FlowRes>[] callFutures;
    /**
     * Results of the latest invoke, in the order the calls were given; sleep leaves them
     * unchanged.
     */
    private List<FlowRes> callResults;
    /**
     * When true, failed calls make the flow reply at once and skip the callback;
     * autoReplyOnParallel picks which failure test is used.
     */
    protected boolean autoReply = true;
    protected boolean autoReplyOnParallel = false;

    /**
     * Acts only inside a trace that carries a "bpeContext" variable, which it casts to
     * BpeContext4Junit and notifies; otherwise it returns with no effect.
     */
    protected void stopFlow() {
        TraceContext tctx = Trace.currentContext();
        if (tctx == null) {
            return;
        }
        BpeContext4Junit bpeCtx = (BpeContext4Junit) tctx.getVar("bpeContext");
        if (bpeCtx == null) {
            return;
        }
        bpeCtx.flowEnded(lookupName);
    }

    /**
     * Also resets the failure test to allFailed.
     */
    public void setAutoReply(boolean flag) {
        autoReply = flag;
        autoReplyOnParallel = false;
    }

    public void setAutoReply(boolean flag, boolean autoReplyOnParallel) {
        autoReply = flag;
        this.autoReplyOnParallel = autoReplyOnParallel;
    }

    public void ignored() {
    }

    public void initReq(FlowReq req) {
        this.req = req;
    }

    protected void invoke(Runnable callback, String lookupName, FlowReq req) {
        List<InvokeInfo> list = new ArrayList<>();
        list.add(invokeFuture(lookupName, req));
        invoke(callback, list);
    }

    protected void invoke(Runnable callback, InvokeInfo... invokeInfos) {
        invoke(callback, Arrays.asList(invokeInfos));
    }

    /**
     * Uses a fresh future completed by bpeEngine's timer as a one-entry callFutures, so sleep and
     * invoke cannot overlap. thenAcceptAsync fires only on normal completion.
     */
    protected void sleep(Runnable callback, int timeout) {
        if (callFutures != null) {
            throw new RuntimeException("invoke not finished to do sleep");
        }
        CompletableFuture<FlowRes> future = new CompletableFuture<>();
        bpeEngine.addTimer(timeout, future);
        CompletableFuture<FlowRes>[] futureList = new CompletableFuture[1];
        futureList[0] = future;
        callFutures = futureList;
        future.thenAcceptAsync((res) -> {
            try {
                sleepEnded(callback);
            } catch (Exception e) {
                log.error("sleepEnded exception", e);
            }
        }, pool);
    }

    /**
     * Follows allResultsReceived but records no results and never auto-replies. Its fallback reply
     * therefore uses the last invoke's results, or ok() if there was no invoke.
     */
    synchronized void sleepEnded(Runnable callback) {
        callFutures = null;
        if (context != null) {
            if (context instanceof RpcClosure) {
                // context switch to callback thread
                ((RpcClosure) context).restoreContext();
                bpeEngine.rpcClosureCtx.set((RpcClosure) context);
            }
            else if (context instanceof TraceContext) {
                ServerContext.remove();
                bpeEngine.rpcClosureCtx.remove();
                Trace.restoreContext((TraceContext) context);
            }
        }
        try {
            long t1 = System.currentTimeMillis();
            callback.run();
            long t2 = System.currentTimeMillis();
            checkTs(t2 - t1);
        } catch (Throwable e) {
            OOMDetector.detectOomException(e);
            log.error("callback exception", e);
            stopFlow();
            reply(-820);// server exception
            return;
        }
        if (callFutures == null) { // callback started no further invoke
            stopFlow();
        }
        // Skipped when the callback already replied, so the callback's answer is kept.
        if (callFutures == null && !resFuture.isDone()) {
            FlowRes res = getLastRetCode();
            reply(res);
        }
    }

    /**
     * Starts every call at once and runs the callback after all have completed, whether they
     * succeeded or failed. An empty list completes at once, and the callback then sees empty
     * results.
     */
    public void invoke(Runnable callback, List<InvokeInfo> invokeInfos) {
        if (callFutures != null) {
            throw new RuntimeException("invoke not finished to do next invoke");
        }
        bpeEngine.setAsync(true);
        CompletableFuture<FlowRes>[] futureList = new CompletableFuture[invokeInfos.size()];
        for (int i = 0; i < invokeInfos.size(); i ++) {
            InvokeInfo invokeInfo = invokeInfos.get(i);
            CompletableFuture<FlowRes> resFuture = bpeEngine.invokeOne(true, invokeInfo);
            futureList[i] = resFuture;
        }
        // Set before the handler is attached. Entry and callbacks run under this flow's lock, and
        // the handler calls a synchronized method, so it waits until the current step returns even
        // if every future is already done.
        callFutures = futureList;
        CompletableFuture.allOf(futureList).whenCompleteAsync((v, ex) -> {
            try {
                allResultsReceived(callback);
            } catch (Exception e) {
                log.error("allResultsReceived exception", e);
            }
        }, pool);
    }
    
    void allResultsReivied(Runnable callback) {
        allResultsReceived(callback);
    }

    synchronized void allResultsReceived(Runnable callback) {
        // Snapshot taken before clearing, because the callback may start a new invoke that
        // replaces callFutures.
        CompletableFuture<FlowRes>[] futureList = callFutures;
        callFutures = null;
        if (context != null) {
            if (context instanceof RpcClosure) {
                // context switch to callback thread
                ((RpcClosure) context).restoreContext();
                bpeEngine.rpcClosureCtx.set((RpcClosure) context);
            }
            else if (context instanceof TraceContext) {
                ServerContext.remove();
                bpeEngine.rpcClosureCtx.remove();
                Trace.restoreContext((TraceContext) context);
            }
        }
        List<FlowRes> resList = new ArrayList<>();
        for (CompletableFuture<FlowRes> f : futureList) {
            // Every future is done here; a null or failed result is recorded as -831.
            FlowRes res = f.isCompletedExceptionally() ? null : f.getNow(null);
            if (res == null) {
                res = failed(-831);//  invoke failed
            }
            resList.add(res);
        }
        callResults = resList;
        // reply directly if the invoked calls failed
        if (autoReply) {
            // Example: with codes [0, -5], anyFailed returns the -5 result and the flow replies
            // with it, while allFailed returns the 0 result and the callback runs. For [-5, -7],
            // allFailed returns -5.
            FlowRes res = autoReplyOnParallel ? anyFailed() : allFailed();
            if (res.retCode() != 0) {
                stopFlow();
                reply(res);
                return;
            }
        }
        try {
            long t1 = System.currentTimeMillis();
            callback.run();
            long t2 = System.currentTimeMillis();
            checkTs(t2 - t1);
        } catch (Throwable e) {
            OOMDetector.detectOomException(e);
            log.error("callback exception", e);
            stopFlow();
            reply(-820);// server exception
            return;
        }
        if (callFutures == null) { // callback started no further invoke
            stopFlow();
        }
        if (callFutures == null && !resFuture.isDone()) {
            FlowRes res = getLastRetCode();
            reply(res);
        }
    }

    /**
     * Does nothing more when validation fails, because callValidate has already stopped the flow
     * and replied.
     */
    protected synchronized void validateThenEntry() {
        if (!callValidate()) {
            return;
        }
        if (hasPreEntry()) {
            callPreEntry();
        }
        else {
            callEntry();
        }
    }

    /**
     * Passes the flow's class name and req to validatorService. A nonzero result becomes the
     * reply, and an exception replies -820.
     */
    private boolean callValidate() {
        try {
            FlowRes res = validatorService.validate(getClass().getName(), req);
            if (res.retCode() == 0) {
                return true;
            }
            stopFlow();
            reply(res);
            return false;
        } catch (Throwable e) {
            OOMDetector.detectOomException(e);
            log.error("entry exception", e);
            stopFlow();
            reply(-820);// server exception
            return false;
        }
    }

    private void callPreEntry() {
        try {
            long t1 = System.currentTimeMillis();
            preEntry();
            long t2 = System.currentTimeMillis();
            checkTs(t2 - t1);
            if (callFutures == null) { // entry started no invoke
                stopFlow();
            }
            // Completes resFuture directly, which has the same effect as reply with a non-null
            // result.
            if (callFutures == null && !resFuture.isDone()) {
                FlowRes res = getLastRetCode();
                resFuture.complete(res);
            }
        } catch (Throwable e) {
            OOMDetector.detectOomException(e);
            log.error("entry exception", e);
            stopFlow();
            reply(-820);// server exception
        }
    }

    private void callEntry() {
        try {
            long t1 = System.currentTimeMillis();
            entry();
            long t2 = System.currentTimeMillis();
            checkTs(t2 - t1);
            if (callFutures == null) { // entry started no invoke
                stopFlow();
            }
            if (callFutures == null && !resFuture.isDone()) {
                FlowRes res = getLastRetCode();
                resFuture.complete(res);
            }
        } catch (Throwable e) {
            OOMDetector.detectOomException(e);
            log.error("entry exception", e);
            stopFlow();
            reply(-820);// server exception
        }
    }

    /**
     * Returns the first result with a nonzero code, otherwise the first result; missing or empty
     * results count as ok().
     */
    private FlowRes anyFailed() {
        if (callResults == null || callResults.size() == 0) {
            return ok();
        }
        for (FlowRes res : callResults) {
            int retCode = res.retCode();
            if (retCode != 0) {
                return res;
            }
        }
        return callResults.get(0);
    }

    /**
     * Returns the first result with code 0, so the result is nonzero only when every call failed,
     * and in that case it is the first result.
     */
    private FlowRes allFailed() {
        if (callResults == null || callResults.size() == 0) {
            return ok();
        }
        for (FlowRes res : callResults) {
            int retCode = res.retCode();
            if (retCode == 0) {
                return res;
            }
        }
        return callResults.get(0);
    }

    /**
     * Picks the same result as anyFailed: the first failing one, otherwise the first, or ok() when
     * there are no results.
     */
    private FlowRes getLastRetCode() {
        if (callResults == null || callResults.size() == 0) {
            return ok();
        }
        for (FlowRes res : callResults) {
            int retCode = res.retCode();
            if (retCode != 0) {
                return res;
            }
        }
        return callResults.get(0);
    }

    /**
     * First result of the latest invoke, or null when there is none.
     */
    public FlowRes lastResult() {
        if (callResults == null || callResults.size() == 0) {
            return null;
        }
        return callResults.get(0);
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<FlowRes> lastResults() {
        return callResults;
    }

    protected void reply(int retCode) {
        reply(failed(retCode));
    }

    protected void reply(int retCode, String retMsg) {
        reply(failed(retCode, retMsg));
    }

    /**
     * The first non-null reply wins; a null is logged and dropped, and any later reply is ignored.
     */
    public void reply(FlowRes res) {
        if (res == null) {
            log.error("reply null is not allowed");
            return;
        }
        if (resFuture.isDone()) {
            return;
        }
        resFuture.complete(res);
    }
    
    static String localIp = IpUtils.localIp();
    /**
     * In milliseconds, since checkTs receives a difference of currentTimeMillis readings; shared
     * by all flows.
     */
    static int maxBlockTs = 250;
    
    // raises an alarm when a step blocked the async flow longer than maxBlockTs ms
    void checkTs(long ts) {
        // No alarms under the local profile.
        if (EnvGlobal.globalProfile.equals("local")) {
            return;
        }
        // Example: a step taking 300 ms raises an alarm, while one taking exactly 250 ms does not.
        if (ts <= maxBlockTs) {
            return;
        }
        String msg = "block io found in async flow: " + this.getClass().getName();
        String alarmId = EnvGlobal.globalServiceId + "019";
        AlarmUtils.alarm(alarmId, msg, "bpeflow", localIp);
    }
}
