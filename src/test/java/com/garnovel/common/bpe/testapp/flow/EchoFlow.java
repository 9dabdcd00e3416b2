package com.garnovel.common.bpe.testapp.flow;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.SyncFlow;
import com.garnovel.common.bpe.annotations.Flow;

/** Like the example's EchoFlow: cmd is required, the greeting comes from an async flow. */
@Flow("bpetestservice.echo")
public class EchoFlow extends SyncFlow {
    static {
        addRule("cmd", ".+");
    }

    @Override
    public FlowRes entry(FlowReq req) {
        FlowRes greeting = invoke("test.greet", req("name", req.s("cmd")));
        if (greeting.retCode() != 0) {
            return greeting;
        }
        return res("result", greeting.s("message"));
    }
}
