/*
 * Wraps any HBase exception in Spring's unchecked DataAccessException hierarchy, reusing the
 * cause's message and keeping the exception as the cause.
 */
package com.garnovel.common.hbase.template;

import org.springframework.dao.UncategorizedDataAccessException;

public class HbaseSystemException extends UncategorizedDataAccessException {
    public HbaseSystemException(Exception ex) {
        super(ex.getMessage(), ex);
    }
}
