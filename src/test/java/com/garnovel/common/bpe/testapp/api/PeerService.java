package com.garnovel.common.bpe.testapp.api;

import krpc.rpc.monitor.proto.RunCmdReq;
import krpc.rpc.monitor.proto.RunCmdRes;

/** A krpc service served by a plain bean in the same app, called by name from a flow. */
public interface PeerService {
    int serviceId = 971;
    int runMsgId = 1;

    RunCmdRes run(RunCmdReq req);
}
