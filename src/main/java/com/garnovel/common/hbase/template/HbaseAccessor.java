/*
 * Base class holding the HBase Configuration and the Connection opened from it. Spring first
 * injects the configuration through setConfiguration and then calls afterPropertiesSet, which
 * opens the connection. getConnection returns null before that point. A failed open is logged and
 * rethrown as a RuntimeException, which aborts bean initialization.
 */
package com.garnovel.common.hbase.template;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public abstract class HbaseAccessor implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(HbaseAccessor.class);

    private Configuration configuration;

    private Connection connection;

    @Override
    public void afterPropertiesSet() {
        try {
            connection = ConnectionFactory.createConnection(configuration);
        } catch (Exception e) {
            log.error("start hbase connection exception", e);
            throw new RuntimeException(e);
        }
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return this.configuration;
    }

    public Connection getConnection() {
        return this.connection;
    }
}
