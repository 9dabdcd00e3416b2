/*
 * Reports, for a MySQL Connector/J 8 connection, its database name and its host:port plus
 * connection id. The database name is read from ConnectionImpl's private "database" field, which
 * is opened by reflection once when the class loads. If that lookup fails, the field stays null
 * and getDatabase answers "unknown". Host and id come from public JdbcConnection methods.
 */
package com.garnovel.common.db;

import com.mysql.cj.jdbc.ConnectionImpl;
import com.mysql.cj.jdbc.JdbcConnection;

import java.lang.reflect.Field;
import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Driver details for the 8.x MySQL driver (Connector/J 8), read through com.mysql.cj.jdbc
 * ConnectionImpl.
 */
public class MySqlDriver8 implements MySqlDriverInfo {
    private static final Logger log = LoggerFactory.getLogger(MySqlDriver8.class);

    static Field databaseField;

    static {
        initFields();
    }

    static void initFields() {
        try {
            databaseField = ConnectionImpl.class.getDeclaredField("database");
            databaseField.setAccessible(true);
        } catch (Throwable e) {
            log.error("cannot update ConnectionImpl database field");
            databaseField = null;
        }
    }

    @Override
    public String getDatabase(Connection conn) {
        // Any other Connection gives "unknown" here, including a wrapper around a ConnectionImpl,
        // because only ConnectionImpl declares the field.
        if (!(conn instanceof ConnectionImpl)) {
            return "unknown";
        }
        if (databaseField == null) return "unknown";
        try {
            String s = (String)databaseField.get(conn);
            if (s == null || s.isEmpty()) return "unknown";
            return s;
        } catch (Exception e) {
            log.error("cannot get ConnectionImpl database field");
            return "unknown";
        }
    }

    @Override
    public String getHostPort(Connection conn) {
        // JdbcConnection covers ConnectionImpl and the driver's own wrappers and proxies, which
        // all answer getHostPortPair and getId without a round trip.
        if (conn instanceof JdbcConnection) {
            JdbcConnection mysqlConn = (JdbcConnection)conn;
            // For example, "db1:3306" with connection id 42 gives "db1:3306:42", and the fallback
            // below keeps that same three-part shape.
            return mysqlConn.getHostPortPair() + ":" + mysqlConn.getId();
        }
        return "0.0.0.0:0:0";
    }
}
