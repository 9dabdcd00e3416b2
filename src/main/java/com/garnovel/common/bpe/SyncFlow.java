/*
 * Base for flows whose entry runs synchronously. validateThenEntry runs the validator rules
 * registered for the concrete class, then an optional pre-entry step, then entry, and stops at the
 * first non-zero retCode. The invoke overloads let entry call one or more services through the
 * bpeEngine field in parallel. Each overload blocks until all calls finish or the largest request
 * timeout elapses, and turns every unfinished call into a failed result.
 */
package com.garnovel.common.bpe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import krpc.common.OOMDetector;

public abstract class SyncFlow extends BaseFlow {
  public abstract FlowRes entry(FlowReq req);

  /**
   * Subclasses return true to have preEntry run between validation and entry; by default it is
   * skipped.
   */
  protected boolean hasPreEntry() {
    return false;
  }

  protected FlowRes preEntry(FlowReq req) {
    return ok();
  }

  protected FlowRes validateThenEntry(FlowReq req) {
    // Rules are looked up by the concrete subclass's full class name, so they must be registered
    // under that name to apply.
    FlowRes res = validatorService.validate(getClass().getName(), req);
    if (res.retCode() != 0) {
      return res;
    }
    if (hasPreEntry()) {
      FlowRes res0 = preEntry(req);
      if (res0.retCode() != 0) {
        return res0;
      }
    }
    return entry(req);
  }

  /**
   * 在entry()里发起同步调用
   *
   * @param lookupName lookupName
   * @param req        req
   * @return FlowRes
   */
  protected FlowRes invoke(String lookupName, FlowReq req) {
    // Wraps the single call in a one-element list so it shares the parallel path; its result is
    // element 0.
    List<InvokeInfo> list = new ArrayList<>();
    list.add(invokeFuture(lookupName, req));
    List<FlowRes> resList = invoke(list);
    return resList.get(0);
  }

  /**
   * 支持并行发起多个同步调用
   *
   * @param invokeInfos invokeInfo, contain lookupName and req
   * @return List of FlowRes
   */
  protected List<FlowRes> invoke(InvokeInfo... invokeInfos) {
    return invoke(Arrays.asList(invokeInfos));
  }

  /**
   * 支持并行发起多个同步调用
   *
   * @param invokeInfos invokeInfo, contain lookupName and req
   * @return List of FlowRes
   */
  public List<FlowRes> invoke(List<InvokeInfo> invokeInfos) {
    bpeEngine.setAsync(false);
    CompletableFuture<FlowRes>[] futureList = new CompletableFuture[invokeInfos.size()];
    // The single wait uses the largest timeout of all requests, e.g. requests with 300 and 500 ms
    // give one 500 ms wait for both.
    int maxTimeout = 0;
    for (int i = 0; i < invokeInfos.size(); i++) {
      InvokeInfo invokeInfo = invokeInfos.get(i);
      CompletableFuture<FlowRes> resFuture = bpeEngine.invokeOne(false, invokeInfo);
      futureList[i] = resFuture;
      if (invokeInfo.getReq().getTimeout() > maxTimeout) {
        maxTimeout = invokeInfo.getReq().getTimeout();
      }
    }
    boolean isTimeout = false;
    try {
      // Waits once for all futures together; a failure here is not rethrown, since each future's
      // result is read on its own below.
      CompletableFuture.allOf(futureList).get(maxTimeout, TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      isTimeout = true;
    } catch (Throwable e) {
      OOMDetector.detectOomException(e);
    }
    List<FlowRes> resList = new ArrayList<>();
    for (CompletableFuture<FlowRes> f : futureList) {
      // A future that has not completed yields null and is replaced by a failed result: -802 if
      // the wait timed out, otherwise -831.
      FlowRes res = f.getNow(null);
      if (res == null) {
        if (isTimeout) {
          res = failed(-802);
        } else {
          res = failed(-831);
        }
      }
      resList.add(res);
    }
    return resList;
  }


}
