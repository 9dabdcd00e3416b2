package com.garnovel.common.bpe.testapp.flow;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.SyncFlow;
import com.garnovel.common.bpe.annotations.Flow;

/** Names the thread it runs on, after blocking it for params ms. */
@Flow("bpetestservice.pooled")
public class PooledFlow extends SyncFlow {
    @Override
    public FlowRes entry(FlowReq req) {
        try {
            Thread.sleep(req.i("params", 0));
        } catch (InterruptedException e) {
            return failed(-1);
        }
        return res("result", Thread.currentThread().getName());
    }
}
