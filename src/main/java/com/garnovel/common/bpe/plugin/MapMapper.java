/*
 * Turns each JDBC result row into a map keyed by column label, optionally camel-cased, and keeps
 * the columns in order. Timestamps and dates become formatted strings, booleans become 1 or 0, and
 * every other value is returned as the driver gives it.
 */
package com.garnovel.common.bpe.plugin;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import krpc.rpc.util.TypeSafe;

import org.springframework.jdbc.core.RowMapper;

class MapMapper implements RowMapper<Map<String, Object>> {

    boolean mapUnderscoreToCamelCase;

    public MapMapper(boolean mapUnderscoreToCamelCase) {
        this.mapUnderscoreToCamelCase = mapUnderscoreToCamelCase;
    }

    @Override
    public Map<String, Object> mapRow(ResultSet rs, int index) throws SQLException {
        // LinkedHashMap keeps the columns in select order; a repeated label keeps the later
        // column's value.
        Map<String, Object> map = new LinkedHashMap<>();
        setPropertyFromResultSet(rs, map);
        return map;
    }

    private void setPropertyFromResultSet(ResultSet rs, Map<String, Object> pvMap) throws SQLException {
        ResultSetMetaData rsMetaData = rs.getMetaData();
        int colCount = rsMetaData.getColumnCount();
        for (int i = 1; i <= colCount; i++) {
            // The label honours SQL aliases, so names given with AS become the keys.
            String fieldName = rsMetaData.getColumnLabel(i);
            String targetFieldName = mapUnderscoreToCamelCase ? ConvertUtils.toCamelCase(fieldName) : fieldName;
            // Dispatch uses the Java class name the driver reports, not the SQL type.
            String clsName = rsMetaData.getColumnClassName(i);
            switch (clsName) {
                case "java.sql.Timestamp":
                    pvMap.put(targetFieldName, formatDateTime(rs.getTimestamp(i)));
                    break;
                case "java.sql.Date":
                    pvMap.put(targetFieldName, formatDate(rs.getDate(i)));
                    break;
                case "boolean":
                case "java.lang.Boolean":
                    boolean b = TypeSafe.anyToBool(rs.getObject(i));
                    // Stored as the number 1 or 0 rather than as a boolean.
                    pvMap.put(targetFieldName, b ? 1 : 0);
                    break;
                default:
                    pvMap.put(targetFieldName, rs.getObject(i));
                    break;
            }
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern keeps
     * whole seconds and drops any fraction.
     */
    private static ThreadLocal<SimpleDateFormat> simpleDateTimeFormat = ThreadLocal.withInitial(() ->
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    );

    private static String formatDateTime(Date date) {
        if (date == null) {
            // A null column becomes an empty string rather than null.
            return "";
        }
        return simpleDateTimeFormat.get().format(date);
    }

    private static ThreadLocal<SimpleDateFormat> simpleDateFormat = ThreadLocal.withInitial(() ->
            new SimpleDateFormat("yyyy-MM-dd")
    );

    private static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        return simpleDateFormat.get().format(date);
    }

}
