package com.garnovel.example.flow;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.FlowMap;
import com.garnovel.common.bpe.SyncFlow;
import com.garnovel.common.bpe.annotations.Flow;

/**
 * Serves MemoService.save: inserts the memo (@Insert), finds the newest memo of that title and
 * how many there are (@Select, one row a page), then reads that row by id (@Auto's selectOne).
 */
@Flow("memoservice.save")
public class MemoFlow extends SyncFlow {
    static {
        addRule("title", ".+");
    }

    @Override
    public FlowRes entry(FlowReq req) {
        FlowRes added = invoke("memoDao.add", req("title", req.s("title"), "body", req.s("body")));
        if (added.retCode() != 0) {
            return added;
        }
        FlowRes page = invoke("memoDao.findByTitle", req("title", req.s("title"), "pageSize", 1));
        if (page.retCode() != 0) {
            return page;
        }
        FlowMap newest = page.data().nlm("list").get(0);
        FlowRes row = invoke("memoDao.selectOne", req("id", newest.l("id")));
        if (row.retCode() != 0) {
            return row;
        }
        return res("id", newest.l("id"), "title", row.s("title"), "body", row.s("body"),
                "createTime", row.s("createTime"), "sameTitle", page.i("total"));
    }
}
