/*
 * Rewrites a table name with environment dyeing when that is enabled for hbase, and otherwise
 * applies stress-test dyeing.
 */
package com.garnovel.common.hbase.auditlog;

import com.garnovel.common.envconfig.EnvDyeing;
import com.garnovel.common.envconfig.EnvStressDyeing;

public class HbaseDyeing {
    public static Object dyeingTableName(Object name) {
        if (EnvDyeing.isEnabled("hbase")) {
            return EnvDyeing.dyeing("hbase", name);
        } else {
            return EnvStressDyeing.dyeing(name);
        }
    }
}
