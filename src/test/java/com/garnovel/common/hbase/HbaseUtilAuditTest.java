/*
 * Builds a small context with AOP and HbaseAutoConfiguration, plus AsyncAuditLogPool and a
 * service's own HbaseUtil, with hbase.nodes set to two addresses. It calls putData once with a
 * value and once with null. Each call must log one audit line, with code 0 and -620 in turn. The
 * health plugin must then count the one failure under the full hbase.nodes string.
 */
package com.garnovel.common.hbase;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.garnovel.common.auditlog.AsyncAuditLogPool;
import com.garnovel.common.autoconfig.HbaseAutoConfiguration;
import com.garnovel.common.hbase.auditlog.HbaseHealthDumpPlugin;
import com.garnovel.common.hbase.util.HbaseUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * Job I6: HbaseAutoConfiguration registers the audit aspect for a service's own HbaseUtil, and its
 * failures are counted under hbase.nodes.
 */
class HbaseUtilAuditTest {

  @Test
  void putDataOfTheServicesHbaseUtilIsAuditedAndItsFailureCounted() {
    new ApplicationContextRunner()
        .withConfiguration(AutoConfigurations.of(AopAutoConfiguration.class, HbaseAutoConfiguration.class))
        .withPropertyValues("hbase.nodes=hb1:2181,hb2:2181")
        .withBean(AsyncAuditLogPool.class)
        .withBean(HbaseUtil.class)
        .run(ctx -> {
          ListAppender<ILoggingEvent> audit = HbasePluginTest.listen();
          try {
            HbaseUtil util = ctx.getBean(HbaseUtil.class);
            // On success putData returns the row key.
            assertThat(util.putData("t", "r1", "d", "a", "1")).isEqualTo("r1");
            assertThatThrownBy(() -> util.putData("t", "r2", "d", "a", null)).isInstanceOf(IllegalArgumentException.class);
            assertThat(HbasePluginTest.awaitLine(audit, "r1")).contains("HBASE.put").contains(",   0,   ");
            // The rejected null value is still audited, with code -620.
            assertThat(HbasePluginTest.awaitLine(audit, "r2")).contains("HBASE.put").contains(",   -620,   ");
            // One line per call, no more.
            assertThat(HbasePluginTest.lines(audit, "HBASE.put")).hasSize(2);
          } finally {
            HbasePluginTest.unlisten(audit);
          }
          Map<String, Object> dump = new HashMap<>();
          ctx.getBean(HbaseHealthDumpPlugin.class).dump(dump);
          // The key holds the full hbase.nodes value, both addresses with their ports.
          assertThat(dump).containsEntry("hbase.hb1:2181,hb2:2181.curErrorCount", 1);
        });
  }
}
