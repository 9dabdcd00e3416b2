/*
 * Maps t_note rows onto the nested Note class, so that BaseMapper's generic methods read and write
 * id, name and score by field.
 */
package com.garnovel.common.db.sqlapp.mapper;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/** A MyBatis-Plus mapper: its calls are BaseMapper's methods. */
public interface NotePlusMapper extends BaseMapper<NotePlusMapper.Note> {
  @TableName("t_note")
  class Note {
    @TableId
    public Long id;
    public String name;
    public Integer score;
  }
}
