/*
 * Binds each dao method to one SQL statement on t_note, with request values put in through #name
 * placeholders; the annotation picks single-row, batch, multi-statement or DDL execution.
 */
package com.garnovel.common.db.sqlapp.dao;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.annotations.BatchDelete;
import com.garnovel.common.bpe.annotations.BatchInsert;
import com.garnovel.common.bpe.annotations.BatchUpdate;
import com.garnovel.common.bpe.annotations.DDL;
import com.garnovel.common.bpe.annotations.Delete;
import com.garnovel.common.bpe.annotations.Insert;
import com.garnovel.common.bpe.annotations.InsertWithNewId;
import com.garnovel.common.bpe.annotations.Mapping;
import com.garnovel.common.bpe.annotations.MultiUpdate;
import com.garnovel.common.bpe.annotations.Select;
import com.garnovel.common.bpe.annotations.SelectOne;
import com.garnovel.common.bpe.annotations.Update;

/** Lookup names noteDao.<method>, on table t_note (id auto-increment, name, score). */
@Mapping
public interface NoteDao {
  /**
   * The clause where 1 = 1 gives the bracketed and-clauses a condition to follow, so the query
   * stays valid when neither of them is used.
   */
  @Select(value = "select id, name, score from t_note where 1 = 1 [and name like #prefix] [and score >= #minScore] order by id", dynamic = true)
  FlowRes find(FlowReq req);

  /**
   * Unlike find, the prefix condition sits outside the brackets, the lo and hi bounds share one
   * bracket, and the minimum uses the ${min:0} form instead of a # placeholder.
   */
  @Select(value = "select id, name, score from t_note where name like #prefix [and score >= #lo and score <= #hi] and score >= ${min:0} order by id", dynamic = true)
  FlowRes range(FlowReq req);

  @SelectOne("select id, name, score from t_note where id = #id")
  FlowRes get(FlowReq req);

  @Insert("insert into t_note(name, score) values(#name, #{score:0})")
  FlowRes insert(FlowReq req);

  @InsertWithNewId("insert into t_note(name, score) values(#name, #{score:0})")
  FlowRes insertWithNewId(FlowReq req);

  @Update("update t_note set score = #score where name = #name")
  FlowRes update(FlowReq req);

  @Delete("delete from t_note where name = #name")
  FlowRes delete(FlowReq req);

  @BatchInsert("insert into t_note(name, score) values(#name, #score)")
  FlowRes batchInsert(FlowReq req);

  @BatchUpdate("update t_note set score = #score where name = #name")
  FlowRes batchUpdate(FlowReq req);

  @BatchDelete("delete from t_note where name = #name")
  FlowRes batchDelete(FlowReq req);

  /**
   * Both statements use the same name: the row is inserted with score 0 and is then raised by
   * #add.
   */
  @MultiUpdate({"insert into t_note(name, score) values(#name, 0)", "update t_note set score = score + #add where name = #name"})
  FlowRes addAndRaise(FlowReq req);

  /**
   * This annotation holds no statement, unlike every other method here.
   */
  @DDL
  FlowRes ddl(FlowReq req);
}
