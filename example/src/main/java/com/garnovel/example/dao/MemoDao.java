package com.garnovel.example.dao;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.annotations.Auto;
import com.garnovel.common.bpe.annotations.Insert;
import com.garnovel.common.bpe.annotations.Mapping;
import com.garnovel.common.bpe.annotations.Select;

/**
 * Table t_memo on MariaDB (created by the data source's init SQL, application.properties): the
 * lookup names are memoDao.add, memoDao.findByTitle and, generated from the table by @Auto,
 * memoDao.selectOne/insertWithNewId/update/delete.
 */
@Mapping
public interface MemoDao {
    @Insert("insert into t_memo(title, body, create_time, update_time) values(#title, #body, now(), now())")
    FlowRes add(FlowReq req);

    @Select("select id, title from t_memo where title = #title order by id desc")
    FlowRes findByTitle(FlowReq req);

    @Auto(tableName = "t_memo")
    FlowRes auto(FlowReq req);
}
