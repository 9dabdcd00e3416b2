/*
 * Declares one dao whose only method is bound to table t_auto_note by the Auto annotation, with no
 * SQL written here.
 */
package com.garnovel.common.db.sqlapp.dao;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.annotations.Auto;
import com.garnovel.common.bpe.annotations.Mapping;

/** autoNoteDao.selectOne/insert/insertWithNewId/update/delete, generated from t_auto_note. */
@Mapping
public interface AutoNoteDao {
  @Auto(tableName = "t_auto_note")
  FlowRes auto(FlowReq req);
}
