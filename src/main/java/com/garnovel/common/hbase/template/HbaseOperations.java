package com.garnovel.common.hbase.template;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hbase.client.Scan;

/**
 * Table access by name, with results turned into objects by TableCallback, ResultsExtractor or
 * RowMapper callbacks supplied by the caller.
 */
public interface HbaseOperations {

    /**
     * @param tableName hbase 表名称
     * @param action    回调
     * @param <T>
     * @return 查询结果泛型
     */
    <T> T execute(String tableName, TableCallback<T> action);

    /**
     * 说明：带返回值的通用查询
     *
     * @param <T>
     * @param tableName 表名称
     * @param family    列簇
     * @param action    参数为 hbase 扫描 Result
     * @return 泛型对象
     */
    <T> T find(String tableName, final String family, ResultsExtractor<T> action);

    /**
     * 说明：带返回值的通用查询
     *
     * @param <T>
     * @param tableName 表名称
     * @param family    列簇
     * @param qualifier 列
     * @param action    参数为 hbase 扫描 Result
     * @return 泛型对象
     */
    <T> T find(String tableName, final String family, final String qualifier, ResultsExtractor<T> action);

    <T> T find(String tableName, Scan scan, ResultsExtractor<T> action);

    /**
     * 说明：范型扫描查询
     *
     * @param <T>
     * @param tableName hbase 表名
     * @param family    列簇
     * @param action    hbase 结果转换
     * @return 泛型对象
     */
    <T> List<T> find(String tableName, String family, RowMapper<T> action);

    /**
     * 说明： 泛型扫描查询
     *
     * @param <T>
     * @param tableName hbase 表名
     * @param family    列族
     * @param qualifier 列
     * @param action    hbase 扫描结果转换
     * @return 泛型对象列表
     */
    <T> List<T> find(String tableName, String family, final String qualifier, RowMapper<T> action);

    <T> List<T> find(String tableName, Scan scan, RowMapper<T> action);

    /**
     * 说明： 通过 rowkey get查询极致
     *
     * @param <T>
     * @param tableName hbase 表名
     * @param rowName   rowKey
     * @param mapper    hbase 结果转换
     * @return 泛型对象
     */
    <T> T get(String tableName, String rowName, RowMapper<T> mapper);

    /**
     * 说明： 通过 rowkey get 查询结果
     *
     * @param <T>
     * @param tableName hbase 表名称
     * @param rowName   rowKey
     * @param familyName 列簇
     * @param mapper     hbase 结果 转换
     * @return 泛型对象
     */
    <T> T get(String tableName, String rowName, String familyName, RowMapper<T> mapper);

    /**
     * 说明： 通过 rowKey get 查询
     *
     * @param tableName  hbase 表名
     * @param rowName    rowKey
     * @param familyName 列族
     * @param qualifier  列
     * @param mapper     hbase 结果
     * @param <T>
     * @return 泛型对象
     */
    <T> T get(String tableName, String rowName, String familyName, String qualifier, RowMapper<T> mapper);

    /**
     * 说明： 通过 rowKey get 查询
     *
     * @param tableName   hbase 表名
     * @param rowName     rowKey
     * @param familyNames 列族
     * @param mapper      hbase 结果转换
     * @param <T>         泛型对象
     * @return 泛型对象
     */
    <T> T get(String tableName, String rowName, List<String> familyNames, RowMapper<T> mapper);

    /**
     * 说明： 通过 rowKey get 查询
     *
     * @param tableName      hbase 表名
     * @param rowName        rowKey
     * @param familyNames    map = {
     *                         "player": ["age", "sex"],
     *                         "security": ["password", "token"]
     *                         }
     * @param mapper         hbase 结果转换
     * @param <T>            泛型对象
     * @return 泛型对象
     */
    <T> T get(String tableName, String rowName, Map<String, Set<String>> familyNames, RowMapper<T> mapper);

    /**
     *
     * 说明：通过 rowkey 删除数据
     *
     * @param tablename hbase 表名
     * @param rowName rowKey
     * @param familyName 列族
     */
    void delete(String tablename, String rowName, String familyName);

    /**
     *
     * 说明：通过 rowkey 删除数据
     *
     * @param tablename hbase 表名
     * @param rowName rowKey
     * @param familyName 列族
     * @param qualifier 列
     */
    void delete(String tablename, String rowName, String familyName, String qualifier);

    /**
     * 说明：删除整行
     *
     * @param tablename hbase 表名
     * @param rowName rowKey
     */
    void delete(String tablename, String rowName);

    /**
     * Writes one cell, given as family, qualifier and a string value, under rowName.
     */
    void put(String tablename, String rowName, String familyName, String qualifier, String value);

    /**
     * Same as the string variant, with the value passed as raw bytes.
     */
    void put(String tablename, String rowName, String familyName, String qualifier, byte[] value);

    /**
     * Writes several columns of one row; no family argument is passed here, unlike the overload
     * below.
     */
    void put(final String tablename, final String rowName, Map<String, String> columns);

    /**
     * Writes several qualifier and value pairs of one family under rowName.
     */
    void put(final String tablename, final String rowName, final String family, Map<String, String> params);

    /**
     * Writes every entry of values into family under rowName in one call.
     */
    void batchPut(String tableName, String rowName, String family, Map<String, byte[]> values);

    void batchPutForRow(String tablename, String rowName, String family, Map<String, byte[]> values);

    void batchPutForColumn(String tablename, String rowName, String family, Map<String, byte[]> values);
}
