/*
 * Callback that maps one HBase Result, together with its row index, to an object.
 */
package com.garnovel.common.hbase.template;

import org.apache.hadoop.hbase.client.Result;

public interface RowMapper<T> {
    T mapRow(Result result, int rowNum) throws Exception;
}
