/*
 * Checks that the request has a name, asks the greeting.make flow for a message, and answers with
 * that message or with that flow's failure.
 */
package com.garnovel.example.flow;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.SyncFlow;
import com.garnovel.common.bpe.annotations.Flow;

/**
 * Serves ExampleService.echo: name is required, the greeting comes from another flow.
 */
@Flow("exampleservice.echo")
public class EchoFlow extends SyncFlow {
    static {
        addRule("name", ".+");
    }

    @Override
    public FlowRes entry(FlowReq req) {
        FlowRes greeting = invoke("greeting.make", req("name", req.s("name")));
        // A nonzero retCode from greeting.make goes back unchanged, so the caller sees that flow's
        // own error.
        if (greeting.retCode() != 0) {
            return greeting;
        }
        return res("message", greeting.s("message"));
    }
}
