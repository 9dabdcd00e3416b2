package com.garnovel.common.bpe.testapp.flow;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.SyncFlow;
import com.garnovel.common.bpe.annotations.Flow;

/** Calls PeerService.run, served in this app, by its lookup name. */
@Flow("test.callpeer")
public class PeerCallFlow extends SyncFlow {
    @Override
    public FlowRes entry(FlowReq req) {
        return invoke("cluster.peerservice.run", req("cmd", req.s("cmd")));
    }
}
