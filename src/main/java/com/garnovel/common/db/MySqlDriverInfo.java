/*
 * Driver-specific lookup of a connection's database name and host:port:id string.
 */
package com.garnovel.common.db;

import java.sql.Connection;

public interface MySqlDriverInfo {
    String getDatabase(Connection conn);
    String getHostPort(Connection conn);
}
