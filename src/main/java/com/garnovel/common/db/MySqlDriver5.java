package com.garnovel.common.db;

import com.mysql.jdbc.ConnectionImpl;

import java.lang.reflect.Field;
import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySqlDriver5 implements MySqlDriverInfo {
    private static final Logger log = LoggerFactory.getLogger(MySqlDriver5.class);
    
    static Field databaseField;
    
    static {
        // The field lookup runs once when the class loads; a failure leaves databaseField null.
        initFields();
    }
    
    static void initFields() {
        try {
            databaseField = ConnectionImpl.class.getDeclaredField("database");
            databaseField.setAccessible(true);
        } catch (Throwable e) {
            log.error("cannot update JDBC4Connection database field");
            databaseField = null;
        }
    }
    
    @Override
    public String getDatabase(Connection conn) {
        // Connections of any other type give unknown.
        if (!(conn instanceof ConnectionImpl)) {
            return "unknown";
        }
        if (databaseField == null) return "unknown";
        try {
            String s = (String)databaseField.get(conn);
            if (s == null || s.isEmpty()) return "unknown"; 
            return s;
        } catch (Exception e) {
            log.error("cannot get JDBC4Connection database field");
            return "unknown";
        }
    }
    
    @Override
    public String getHostPort(Connection conn) {
        if (conn instanceof ConnectionImpl) {
            ConnectionImpl mysqlConn = (ConnectionImpl)conn;
            // Example: host pair db1:3306 and connection id 42 give db1:3306:42.
            return mysqlConn.getHostPortPair() + ":" + mysqlConn.getId();
        }
        return "0.0.0.0:0:0";
    }
}
