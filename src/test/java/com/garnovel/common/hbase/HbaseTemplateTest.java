/*
 * Tests HbaseTemplate against the mini cluster, outside Spring. start() creates table "tpl". It
 * then builds the template from a plain HBase configuration holding only the quorum, the cluster's
 * ZooKeeper port and a retry count, and runs afterPropertiesSet. Every test then writes and reads
 * its own row keys through the one shared template. cells() turns each Result into a sorted
 * "family:qualifier" to value map, so the assertions can compare whole rows.
 */
package com.garnovel.common.hbase;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;

import com.garnovel.common.hbase.template.HbaseSystemException;
import com.garnovel.common.hbase.template.HbaseTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job I6: HbaseTemplate against the HBase mini cluster, connected as a service would be (quorum and
 * ZooKeeper client port only). Table "tpl" has the families d and x; each test uses its own rows.
 */
@Timeout(120)
class HbaseTemplateTest {

  static HBaseTestingUtility cluster;
  static HbaseTemplate template;

  @BeforeAll
  static void start() throws Exception {
    cluster = HbaseMiniCluster.start();
    cluster.createTable(TableName.valueOf("tpl"), new String[] {"d", "x"}).close();
    // Starts from the HBase defaults, to which only the connection settings are added.
    Configuration conf = HBaseConfiguration.create();
    conf.set("hbase.zookeeper.quorum", "127.0.0.1");
    conf.setInt("hbase.zookeeper.property.clientPort", HbaseMiniCluster.zkPort(cluster));
    conf.setInt("hbase.client.retries.number", 2);
    template = new HbaseTemplate(conf);
    // Called by hand, because no Spring container builds this template.
    template.afterPropertiesSet();
  }

  @AfterAll
  static void stop() throws Exception {
    // getConnection can be null here if the setup failed; the connection is closed before the
    // cluster stops.
    if (template != null && template.getConnection() != null) {
      template.getConnection().close();
    }
    HbaseMiniCluster.stop(cluster);
  }

  @Test
  void putThenGetAColumnAFamilyOrTheRow() {
    template.put("tpl", "g1", "d", "a", "1");
    template.put("tpl", "g1", "d", "b", Bytes.toBytes("2"));
    // Only the first colon splits off the family: "x:d:e" is family x, qualifier "d:e".
    template.put("tpl", "g1", Map.of("x:c", "3", "x:d:e", "4"));
    template.put("tpl", "g1", "x", Map.of("f", "5"));

    assertThat(template.get("tpl", "g1", "d", "a", HbaseTemplateTest::cells)).containsOnly(entry("d:a", "1"));
    assertThat(template.get("tpl", "g1", "x", HbaseTemplateTest::cells))
        .containsOnly(entry("x:c", "3"), entry("x:d:e", "4"), entry("x:f", "5"));
    // Five cells: d:a, d:b, x:c, x:d:e and x:f.
    assertThat(template.get("tpl", "g1", HbaseTemplateTest::cells)).hasSize(5);
    // A list of families reads each one whole.
    assertThat(template.get("tpl", "g1", List.of("d"), HbaseTemplateTest::cells)).containsOnlyKeys("d:a", "d:b");
    // a null or empty qualifier set reads the whole family
    Map<String, Set<String>> columns = new TreeMap<>();
    columns.put("d", Set.of("b"));
    columns.put("x", null);
    assertThat(template.get("tpl", "g1", columns, HbaseTemplateTest::cells)).containsOnlyKeys("d:b", "x:c", "x:d:e", "x:f");
    columns.put("x", Collections.emptySet());
    assertThat(template.get("tpl", "g1", columns, HbaseTemplateTest::cells)).hasSize(4);
    // a missing row reaches the mapper as an empty Result
    assertThat(template.get("tpl", "nothing", HbaseTemplateTest::cells)).isEmpty();

    // A column key with no family part is rejected.
    assertThatThrownBy(() -> template.put("tpl", "g1", Map.of("nofamily", "v")))
        .isInstanceOf(IllegalArgumentException.class);
  }

  @Test
  void batchPutsWriteEveryColumnOfTheRow() {
    template.batchPut("tpl", "b1", "d", Map.of("a", Bytes.toBytes("1"), "b", Bytes.toBytes("2")));
    // The three batch variants are checked to leave the same kind of row.
    template.batchPutForRow("tpl", "b2", "d", Map.of("a", Bytes.toBytes("3")));
    template.batchPutForColumn("tpl", "b3", "d", Map.of("a", Bytes.toBytes("4"), "b", Bytes.toBytes("5")));
    assertThat(template.get("tpl", "b1", HbaseTemplateTest::cells)).containsOnly(entry("d:a", "1"), entry("d:b", "2"));
    assertThat(template.get("tpl", "b2", HbaseTemplateTest::cells)).containsOnly(entry("d:a", "3"));
    assertThat(template.get("tpl", "b3", HbaseTemplateTest::cells)).containsOnly(entry("d:a", "4"), entry("d:b", "5"));
  }

  @Test
  void scanBetweenRowsWithALimitAFamilyOrAColumn() {
    for (int i = 1; i <= 5; i++) {
      template.put("tpl", "s" + i, "d", "a", "a" + i);
      template.put("tpl", "s" + i, "x", "b", "b" + i);
    }
    Scan range = new Scan().withStartRow(Bytes.toBytes("s2")).withStopRow(Bytes.toBytes("s4"), true);
    // withStopRow(..., true) includes s4; the mapper also gets the row number, counted from 0.
    assertThat(template.find("tpl", range, (r, n) -> n + ":" + Bytes.toString(r.getRow())))
        .containsExactly("0:s2", "1:s3", "2:s4");
    // setLimit caps the scan at two rows.
    Scan limited = new Scan().withStartRow(Bytes.toBytes("s2")).setLimit(2);
    assertThat(template.find("tpl", limited, (r, n) -> Bytes.toString(r.getRow()))).containsExactly("s2", "s3");

    // the other find variants scan the whole table: count this test's cells only
    List<Map<String, String>> family = template.find("tpl", "x", HbaseTemplateTest::cells);
    // Other tests' rows may also have family x, so only the "b" values written here are counted.
    assertThat(family.stream().filter(m -> m.getOrDefault("x:b", "").startsWith("b")).count()).isEqualTo(5);
    assertThat(family).allSatisfy(m -> assertThat(m.keySet()).allMatch(k -> k.startsWith("x:")));
    // This variant hands all Results to one callback instead of mapping each row.
    List<String> column = template.find("tpl", "d", "a", results -> {
      List<String> values = new ArrayList<>();
      for (Result r : results) {
        values.addAll(cells(r, 0).values());
      }
      return values;
    });
    assertThat(column).contains("a1", "a2", "a3", "a4", "a5").allMatch(v -> !v.startsWith("b"));
  }

  @Test
  void deleteAColumnAFamilyOrTheRow() {
    template.put("tpl", "d1", Map.of("d:a", "1", "d:b", "2", "x:c", "3", "x:e", "4"));
    // A second version of d:a, so the delete below has to remove both.
    template.put("tpl", "d1", "d", "a", "1bis");
    template.delete("tpl", "d1", "d", "a");
    // every version of the column goes
    assertThat(template.get("tpl", "d1", HbaseTemplateTest::cells)).containsOnlyKeys("d:b", "x:c", "x:e");
    // Deletes family x whole.
    template.delete("tpl", "d1", "x");
    assertThat(template.get("tpl", "d1", HbaseTemplateTest::cells)).containsOnlyKeys("d:b");
    template.delete("tpl", "d1");
    assertThat(template.get("tpl", "d1", HbaseTemplateTest::cells)).isEmpty();
  }

  @Test
  void aMissingTableComesOutAsHbaseSystemException() {
    // The message names the missing table.
    assertThatThrownBy(() -> template.get("no_such_table", "r", HbaseTemplateTest::cells))
        .isInstanceOf(HbaseSystemException.class)
        .hasMessageContaining("no_such_table");
  }

  /** "family:qualifier" to value, sorted. */
  static Map<String, String> cells(Result result, int rowNum) {
    // A TreeMap keeps the keys sorted; rowNum is not used.
    Map<String, String> m = new TreeMap<>();
    for (Cell c : result.rawCells()) {
      m.put(Bytes.toString(CellUtil.cloneFamily(c)) + ":" + Bytes.toString(CellUtil.cloneQualifier(c)),
          Bytes.toString(CellUtil.cloneValue(c)));
    }
    return m;
  }
}
