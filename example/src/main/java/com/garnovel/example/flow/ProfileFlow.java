package com.garnovel.example.flow;

import com.garnovel.common.bpe.FlowMap;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.SyncFlow;
import com.garnovel.common.bpe.annotations.Flow;

import java.util.List;
import java.util.Map;

/**
 * Serves ExampleService.profile: hbase.put writes the name and city into the row of the user id
 * (family d, the plugin's default), hbase.get reads the family back ("d:*"), and the answer is
 * what was read. The table is made by the stubs launcher.
 */
@Flow("exampleservice.profile")
public class ProfileFlow extends SyncFlow {
    static final String TABLE = "example_profile";

    static {
        addRule("userId", ".+");
    }

    @Override
    public FlowRes entry(FlowReq req) {
        String userId = req.s("userId");
        FlowRes put = invoke("hbase.put", req("tableName", TABLE, "rowKey", userId,
                "values", Map.of("name", req.ns("name"), "city", req.ns("city"))));
        if (put.retCode() != 0) {
            return put;
        }
        FlowRes got = invoke("hbase.get", req("tableName", TABLE, "rowKey", userId, "names", List.of("d:*")));
        if (got.retCode() != 0) {
            return got;
        }
        FlowMap values = got.data().nm("values");
        return res("userId", userId, "name", values.s("d:name"), "city", values.s("d:city"));
    }
}
