/*
 * Counts the t_note rows that have exactly the given name, bound through the #{name} parameter.
 */
package com.garnovel.common.db.sqlapp.mapper;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/** A plain MyBatis mapper. */
public interface NoteMapper {
  @Select("select count(*) from t_note where name = #{name}")
  int countByName(@Param("name") String name);
}
