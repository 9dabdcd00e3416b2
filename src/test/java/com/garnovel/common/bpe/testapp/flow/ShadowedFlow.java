package com.garnovel.common.bpe.testapp.flow;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.SyncFlow;
import com.garnovel.common.bpe.annotations.Flow;

/** A route in bperoutes.xml has the same name and must replace this flow. */
@Flow("test.shadowed")
public class ShadowedFlow extends SyncFlow {
    @Override
    public FlowRes entry(FlowReq req) {
        return res("result", "flow");
    }
}
