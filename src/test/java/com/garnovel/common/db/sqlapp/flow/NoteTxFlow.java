/*
 * Flow notetx.save counts the notes matching the request's name and then inserts that name with
 * score 1. It returns the earlier count under the key before, or the request's code as a failure.
 */
package com.garnovel.common.db.sqlapp.flow;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.SyncFlow;
import com.garnovel.common.bpe.annotations.Flow;
import com.garnovel.common.bpe.annotations.WithTransaction;

/** Reads, then inserts a note in one transaction that a non-zero "code" rolls back. */
@Flow("notetx.save")
public class NoteTxFlow extends SyncFlow {
  @Override
  @WithTransaction
  public FlowRes entry(FlowReq req) {
    FlowRes before = invoke("noteDao.find", req("prefix", req.s("name")));
    FlowRes added = invoke("noteDao.insert", req("name", req.s("name"), "score", 1));
    // An insert failure is returned as it is, before code is read.
    if (added.retCode() != 0) {
      return added;
    }
    int code = req.i("code");
    return code == 0 ? res("before", before.i("rowCount")) : failed(code);
  }
}
