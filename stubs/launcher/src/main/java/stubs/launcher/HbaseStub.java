// HBase for a run of the example: the mini cluster of hbase-testing-util (ZooKeeper and HBase in
// this JVM, data on the local file system under target/test-data, no HDFS, web pages off), with
// the example's table made at start. Clients reach it by the ZooKeeper quorum 127.0.0.1 and the
// client port printed at start.
package stubs.launcher;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;

public final class HbaseStub {

    private HbaseStub() {
    }

    /**
     * Starts the cluster with ZooKeeper on 127.0.0.1:zkPort (the mini cluster moves on to the next
     * port if that one is taken: the port it prints is the one to use), makes the table with the
     * given families and returns the ZooKeeper client port. The cluster stops with the JVM.
     */
    public static int start(int zkPort, String table, String... families) throws Exception {
        HBaseTestingUtility util = new HBaseTestingUtility();
        Configuration conf = util.getConfiguration();
        conf.setInt("test.hbase.zookeeper.property.clientPort", zkPort);
        conf.setBoolean("hbase.unsafe.stream.capability.enforce", false);
        conf.setInt("hbase.master.info.port", -1);
        conf.setInt("hbase.regionserver.info.port", -1);
        util.startMiniZKCluster();
        util.startMiniHBaseCluster();
        util.createTable(TableName.valueOf(table), families).close();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                util.shutdownMiniCluster();
            } catch (Exception e) {
                System.err.println("stubs launcher: HBase stop failed: " + e);
            }
        }));
        int port = conf.getInt(HConstants.ZOOKEEPER_CLIENT_PORT, 0);
        System.out.println("stubs launcher: HBase on ZooKeeper 127.0.0.1:" + port + ", table " + table
                + (port == zkPort ? "" : " (port " + zkPort + " was taken: set apache.hbase.zookeeper.property.clientPort=" + port + ")"));
        return port;
    }
}
