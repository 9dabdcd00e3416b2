/*
 * In flow notetx.saveint, entry calls save on this same object, which inserts the name with score
 * 2 and returns the request's code. Entry turns 0 into ok and any other value into failed.
 */
package com.garnovel.common.db.sqlapp.flow;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.SyncFlow;
import com.garnovel.common.bpe.annotations.Flow;

import org.springframework.transaction.annotation.Transactional;

/** The int-returning variant: save's result decides commit (0) or rollback. */
@Flow("notetx.saveint")
public class NoteTxIntFlow extends SyncFlow {
  @Override
  public FlowRes entry(FlowReq req) {
    int code = save(req);
    return code == 0 ? ok() : failed(code);
  }

  @Transactional
  public int save(FlowReq req) {
    invoke("noteDao.insert", req("name", req.s("name"), "score", 2));
    return req.i("code");
  }
}
