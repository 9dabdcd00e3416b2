/*
 * Returns the hbase.zookeeper.quorum setting of a template's Hadoop configuration as the address
 * string for the HBase target, or null if it is unset.
 */
package com.garnovel.common.hbase.auditlog;

import com.garnovel.common.hbase.template.HbaseTemplate;

public class HbaseInstrument {
    public static String getTargetAddrs(HbaseTemplate hbaseTemplate) {
        String addrs = hbaseTemplate.getConfiguration().get("hbase.zookeeper.quorum");
        return addrs;
    }
}
