package com.garnovel.common.hbase.util;

/** A service's own HBase helper, as HbaseAuditLog4HbaseUtilAspect expects one: fails on a null value. */
public class HbaseUtil {
  public String putData(String table, String rowKey, String family, String column, String value) {
    if (value == null) {
      throw new IllegalArgumentException("no value for " + rowKey);
    }
    return rowKey;
  }
}
