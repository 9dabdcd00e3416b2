package com.garnovel.example.flow;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.SyncFlow;
import com.garnovel.common.bpe.annotations.Flow;

import java.util.Date;

/**
 * Serves ExampleService.note: stores the text as a note in MongoDB, then finds it by its new id
 * and answers what was found.
 */
@Flow("exampleservice.note")
public class NoteFlow extends SyncFlow {
    static {
        addRule("text", ".+");
    }

    @Override
    public FlowRes entry(FlowReq req) {
        FlowRes inserted = invoke("noteMongo.insert", req("text", req.s("text"), "createdAt", new Date()));
        if (inserted.retCode() != 0) {
            return inserted;
        }
        FlowRes found = invoke("noteMongo.findById", req("id", inserted.s("newId")));
        if (found.retCode() != 0) {
            return found;
        }
        return res("id", found.s("id"), "text", found.s("text"), "createdAt", found.s("createdAt"));
    }
}
