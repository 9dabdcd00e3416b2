package com.garnovel.common.hbase;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;

/**
 * The HBase mini cluster of hbase-testing-util for one test class: ZooKeeper and HBase in this
 * JVM on the local file system (no HDFS), web pages off. The start is cut off after two minutes,
 * so a cluster that cannot come up fails the class instead of hanging the build.
 */
final class HbaseMiniCluster {

  private HbaseMiniCluster() {
  }

  static HBaseTestingUtility start() {
    HBaseTestingUtility util = new HBaseTestingUtility();
    Configuration conf = util.getConfiguration();
    conf.setBoolean("hbase.unsafe.stream.capability.enforce", false);
    conf.setInt("hbase.master.info.port", -1);
    conf.setInt("hbase.regionserver.info.port", -1);
    assertTimeoutPreemptively(Duration.ofMinutes(2), () -> {
      util.startMiniZKCluster();
      util.startMiniHBaseCluster();
    }, "HBase mini cluster start");
    return util;
  }

  /** The ZooKeeper client port the cluster got (a requested port moves on if taken). */
  static int zkPort(HBaseTestingUtility util) {
    return util.getConfiguration().getInt(HConstants.ZOOKEEPER_CLIENT_PORT, 0);
  }

  static void stop(HBaseTestingUtility util) throws Exception {
    if (util != null) {
      util.shutdownMiniCluster();
    }
  }
}
