package com.garnovel.common.bpe.testapp.api;

import krpc.rpc.monitor.proto.RunCmdReq;
import krpc.rpc.monitor.proto.RunCmdRes;

/** The krpc service the test flows serve (cmd in, result out). */
public interface BpeTestService {
    int serviceId = 970;
    int echoMsgId = 1;
    int pooledMsgId = 2;

    RunCmdRes echo(RunCmdReq req);

    RunCmdRes pooled(RunCmdReq req);
}
