package com.garnovel.common.bpe.testapp.flow;

import com.garnovel.common.bpe.AsyncFlow;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.annotations.Flow;

/** Gives a 2 s greeting 100 ms: the engine's timer must answer -802 for it. */
@Flow("test.slowcaller")
public class SlowCallerFlow extends AsyncFlow {
    @Override
    public void entry() {
        FlowReq r = req("name", "late", "sleepMs", 2000);
        r.setTimeout(100);
        invoke(() -> reply(res("callback", "ran")), "test.greet", r);
    }
}
