package com.garnovel.common.hbase.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.springframework.util.Assert;

/**
 * HbaseOperations over the connection of HbaseAccessor: every call borrows the table from the
 * connection, runs against it and releases it. Failures other than unchecked exceptions come out
 * as HbaseSystemException. Strings are written and read as UTF-8 bytes (Bytes.toBytes).
 * <p>
 * Calls between the methods here go straight to this object, so the audit aspect sees only the
 * caller's call.
 */
public class HbaseTemplate extends HbaseAccessor implements HbaseOperations {

    /**
     * The connection is opened by afterPropertiesSet, which Spring calls for a bean; other
     * callers must call it before the first operation.
     */
    public HbaseTemplate(Configuration configuration) {
        setConfiguration(configuration);
    }

    @Override
    public <T> T execute(String tableName, TableCallback<T> action) {
        Assert.notNull(action, "Callback object must not be null");
        Assert.notNull(tableName, "No table specified");
        Table table = null;
        try {
            table = HbaseUtils.getTable(tableName, getConnection());
            return action.doInTable(table);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw HbaseUtils.convertHbaseException(e);
        } finally {
            HbaseUtils.releaseTable(table);
        }
    }

    @Override
    public <T> T find(String tableName, String family, ResultsExtractor<T> action) {
        Scan scan = new Scan();
        scan.addFamily(Bytes.toBytes(family));
        return find(tableName, scan, action);
    }

    @Override
    public <T> T find(String tableName, String family, String qualifier, ResultsExtractor<T> action) {
        Scan scan = new Scan();
        scan.addColumn(Bytes.toBytes(family), Bytes.toBytes(qualifier));
        return find(tableName, scan, action);
    }

    @Override
    public <T> T find(String tableName, Scan scan, ResultsExtractor<T> action) {
        return execute(tableName, table -> {
            try (ResultScanner scanner = table.getScanner(scan)) {
                return action.extractData(scanner);
            }
        });
    }

    @Override
    public <T> List<T> find(String tableName, String family, RowMapper<T> action) {
        Scan scan = new Scan();
        scan.addFamily(Bytes.toBytes(family));
        return find(tableName, scan, action);
    }

    @Override
    public <T> List<T> find(String tableName, String family, String qualifier, RowMapper<T> action) {
        Scan scan = new Scan();
        scan.addColumn(Bytes.toBytes(family), Bytes.toBytes(qualifier));
        return find(tableName, scan, action);
    }

    /**
     * One mapped object per scanned row, in scan order; rowNum counts from 0.
     */
    @Override
    public <T> List<T> find(String tableName, Scan scan, RowMapper<T> action) {
        return find(tableName, scan, (ResultsExtractor<List<T>>) results -> {
            List<T> rows = new ArrayList<>();
            int rowNum = 0;
            for (Result result : results) {
                rows.add(action.mapRow(result, rowNum++));
            }
            return rows;
        });
    }

    @Override
    public <T> T get(String tableName, String rowName, RowMapper<T> mapper) {
        return get(tableName, rowName, null, null, mapper);
    }

    @Override
    public <T> T get(String tableName, String rowName, String familyName, RowMapper<T> mapper) {
        return get(tableName, rowName, familyName, null, mapper);
    }

    /**
     * A null familyName reads the whole row, a null qualifier the whole family. A missing row
     * reaches the mapper as an empty Result, with rowNum 0.
     */
    @Override
    public <T> T get(String tableName, String rowName, String familyName, String qualifier, RowMapper<T> mapper) {
        Get get = new Get(Bytes.toBytes(rowName));
        if (familyName != null) {
            if (qualifier != null) {
                get.addColumn(Bytes.toBytes(familyName), Bytes.toBytes(qualifier));
            } else {
                get.addFamily(Bytes.toBytes(familyName));
            }
        }
        return doGet(tableName, get, mapper);
    }

    /**
     * A null or empty list reads the whole row.
     */
    @Override
    public <T> T get(String tableName, String rowName, List<String> familyNames, RowMapper<T> mapper) {
        Get get = new Get(Bytes.toBytes(rowName));
        if (familyNames != null) {
            for (String family : familyNames) {
                get.addFamily(Bytes.toBytes(family));
            }
        }
        return doGet(tableName, get, mapper);
    }

    /**
     * A null or empty qualifier set reads the whole family; a null or empty map the whole row.
     */
    @Override
    public <T> T get(String tableName, String rowName, Map<String, Set<String>> familyNames, RowMapper<T> mapper) {
        Get get = new Get(Bytes.toBytes(rowName));
        if (familyNames != null) {
            for (Map.Entry<String, Set<String>> entry : familyNames.entrySet()) {
                byte[] family = Bytes.toBytes(entry.getKey());
                Set<String> qualifiers = entry.getValue();
                if (qualifiers == null || qualifiers.isEmpty()) {
                    get.addFamily(family);
                } else {
                    for (String qualifier : qualifiers) {
                        get.addColumn(family, Bytes.toBytes(qualifier));
                    }
                }
            }
        }
        return doGet(tableName, get, mapper);
    }

    private <T> T doGet(String tableName, Get get, RowMapper<T> mapper) {
        return execute(tableName, table -> mapper.mapRow(table.get(get), 0));
    }

    /**
     * Deletes every version of every column of the family.
     */
    @Override
    public void delete(String tablename, String rowName, String familyName) {
        Delete delete = new Delete(Bytes.toBytes(rowName));
        delete.addFamily(Bytes.toBytes(familyName));
        doDelete(tablename, delete);
    }

    /**
     * Deletes every version of the column.
     */
    @Override
    public void delete(String tablename, String rowName, String familyName, String qualifier) {
        Delete delete = new Delete(Bytes.toBytes(rowName));
        delete.addColumns(Bytes.toBytes(familyName), Bytes.toBytes(qualifier));
        doDelete(tablename, delete);
    }

    @Override
    public void delete(String tablename, String rowName) {
        doDelete(tablename, new Delete(Bytes.toBytes(rowName)));
    }

    private void doDelete(String tablename, Delete delete) {
        execute(tablename, table -> {
            table.delete(delete);
            return null;
        });
    }

    @Override
    public void put(String tablename, String rowName, String familyName, String qualifier, String value) {
        put(tablename, rowName, familyName, qualifier, Bytes.toBytes(value));
    }

    @Override
    public void put(String tablename, String rowName, String familyName, String qualifier, byte[] value) {
        Put put = new Put(Bytes.toBytes(rowName));
        put.addColumn(Bytes.toBytes(familyName), Bytes.toBytes(qualifier), value);
        doPut(tablename, put);
    }

    /**
     * Each key names its column as "family:qualifier" (split at the first colon, as
     * HBaseServicePlugin builds them); a key without a colon is rejected.
     */
    @Override
    public void put(String tablename, String rowName, Map<String, String> columns) {
        Put put = new Put(Bytes.toBytes(rowName));
        for (Map.Entry<String, String> entry : columns.entrySet()) {
            String column = entry.getKey();
            int p = column.indexOf(':');
            if (p < 0) {
                throw new IllegalArgumentException("column must be family:qualifier, got " + column);
            }
            put.addColumn(Bytes.toBytes(column.substring(0, p)), Bytes.toBytes(column.substring(p + 1)),
                    Bytes.toBytes(entry.getValue()));
        }
        doPut(tablename, put);
    }

    @Override
    public void put(String tablename, String rowName, String family, Map<String, String> params) {
        Put put = new Put(Bytes.toBytes(rowName));
        byte[] f = Bytes.toBytes(family);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            put.addColumn(f, Bytes.toBytes(entry.getKey()), Bytes.toBytes(entry.getValue()));
        }
        doPut(tablename, put);
    }

    /**
     * The map's keys are the qualifiers; all of them go in one Put.
     */
    @Override
    public void batchPut(String tableName, String rowName, String family, Map<String, byte[]> values) {
        doPut(tableName, rowPut(rowName, family, values));
    }

    /**
     * Same as batchPut: one Put carrying every column, applied to the row atomically.
     */
    @Override
    public void batchPutForRow(String tablename, String rowName, String family, Map<String, byte[]> values) {
        doPut(tablename, rowPut(rowName, family, values));
    }

    /**
     * One Put per column, sent together as one batch; each column is written on its own.
     */
    @Override
    public void batchPutForColumn(String tablename, String rowName, String family, Map<String, byte[]> values) {
        byte[] row = Bytes.toBytes(rowName);
        byte[] f = Bytes.toBytes(family);
        List<Put> puts = new ArrayList<>(values.size());
        for (Map.Entry<String, byte[]> entry : values.entrySet()) {
            Put put = new Put(row);
            put.addColumn(f, Bytes.toBytes(entry.getKey()), entry.getValue());
            puts.add(put);
        }
        execute(tablename, table -> {
            table.put(puts);
            return null;
        });
    }

    private Put rowPut(String rowName, String family, Map<String, byte[]> values) {
        Put put = new Put(Bytes.toBytes(rowName));
        byte[] f = Bytes.toBytes(family);
        for (Map.Entry<String, byte[]> entry : values.entrySet()) {
            put.addColumn(f, Bytes.toBytes(entry.getKey()), entry.getValue());
        }
        return put;
    }

    private void doPut(String tablename, Put put) {
        execute(tablename, table -> {
            table.put(put);
            return null;
        });
    }
}
