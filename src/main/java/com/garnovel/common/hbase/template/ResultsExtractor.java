/*
 * Callback that reduces an entire scan's ResultScanner to one value of type T.
 */
package com.garnovel.common.hbase.template;

import org.apache.hadoop.hbase.client.ResultScanner;

public interface ResultsExtractor<T> {
    T extractData(ResultScanner results) throws Exception;
}
