package com.garnovel.example.flow;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.SyncFlow;
import com.garnovel.common.bpe.annotations.Flow;

/**
 * Serves CacheService.setGet: redis.set stores the value for ten minutes, redis.get reads it
 * back (both under the service id prefix, "100_<key>").
 */
@Flow("cacheservice.setget")
public class CacheFlow extends SyncFlow {
    static {
        addRule("key", ".+");
    }

    @Override
    public FlowRes entry(FlowReq req) {
        FlowRes set = invoke("redis.set", req("key", req.s("key"), "value", req.s("value"), "expireSeconds", 600));
        if (set.retCode() != 0) {
            return set;
        }
        FlowRes got = invoke("redis.get", req("key", req.s("key")));
        if (got.retCode() != 0) {
            return got;
        }
        return res("value", got.s("value"));
    }
}
