/*
 * Static helpers that turn HBase exceptions into the unchecked HbaseSystemException. Callers can
 * open a Table with getTable and close it with releaseTable without their own try/catch.
 */
package com.garnovel.common.hbase.template;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.springframework.dao.DataAccessException;

public class HbaseUtils {
    public static DataAccessException convertHbaseException(Exception ex) {
        return new HbaseSystemException(ex);
    }

    public static Table getTable(String tableName, Connection connection) {
        try {
            // The name string is converted to bytes before the TableName lookup.
            return connection.getTable(TableName.valueOf(Bytes.toBytes(tableName)));
        } catch (Exception ex) {
            throw convertHbaseException(ex);
        }
    }

    public static void releaseTable(Table table) {
        // A null table is accepted, so releaseTable can run in a finally block even when getTable
        // failed.
        if (table == null) {
            return;
        }
        try {
            table.close();
        } catch (Exception ex) {
            throw convertHbaseException(ex);
        }
    }
}
