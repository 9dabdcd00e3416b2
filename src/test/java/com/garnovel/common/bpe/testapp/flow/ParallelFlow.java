/*
 * Starts two greet flows together with invokeFuture and waits for both with invoke. It answers
 * their messages in the order the futures were given, so two 500 ms sleeps can finish in about the
 * time of one.
 */
package com.garnovel.common.bpe.testapp.flow;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.SyncFlow;
import com.garnovel.common.bpe.annotations.Flow;

import java.util.List;

/** Two slow greetings at once. */
@Flow("test.parallel")
public class ParallelFlow extends SyncFlow {
    @Override
    public FlowRes entry(FlowReq req) {
        List<FlowRes> l = invoke(invokeFuture("test.greet", req("name", "a", "sleepMs", 500)),
                invokeFuture("test.greet", req("name", "b", "sleepMs", 500)));
        return res("first", l.get(0).s("message"), "second", l.get(1).s("message"));
    }
}
