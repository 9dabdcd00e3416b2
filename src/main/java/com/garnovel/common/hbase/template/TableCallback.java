/*
 * Callback that receives an open HBase Table, does arbitrary work with it and returns a value.
 */
package com.garnovel.common.hbase.template;

import org.apache.hadoop.hbase.client.Table;

public interface TableCallback<T> {
    T doInTable(Table table) throws Exception;
}
