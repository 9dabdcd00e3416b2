package com.garnovel.common.envconfig;

import static org.assertj.core.api.Assertions.assertThat;

import com.garnovel.common.auditlog.AsyncAuditLog;
import com.garnovel.common.db.DbDyeing;
import com.garnovel.common.redis.RedisDyeing;

import java.util.Arrays;
import java.util.Collections;

import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Trace;

import org.junit.jupiter.api.Test;

/**
 * The rules the start-up jobs rest on: how audit text is escaped and cut, and when dyeing renames.
 */
class StartupRulesTest {

  @Test
  void auditTextIsEscapedAndCut() {
    assertThat(AsyncAuditLog.escapeText("a,b\r\nc^k:v")).isEqualTo("a\uff0cb\\r\\nc^k:v");
    assertThat(AsyncAuditLog.escapeText(AsyncAuditLog.escapeText("a,b\r\nc"))).isEqualTo("a\uff0cb\\r\\nc");
    assertThat(AsyncAuditLog.escapeText(null)).isEmpty();
    // Cut first, then escaped; a surrogate pair is never split; a negative limit keeps everything.
    assertThat(AsyncAuditLog.escapeText("ab,cdef", 4)).isEqualTo("ab\uff0cc");
    assertThat(AsyncAuditLog.escapeText("ab\uD83D\uDE00", 3)).isEqualTo("ab");
    assertThat(AsyncAuditLog.escapeText("abcdef", -1)).isEqualTo("abcdef");
    assertThat(AsyncAuditLog.toTextAndEscape(Arrays.asList("x", "y"), 6)).isEqualTo("[\"x\"\uff0c\"");
    assertThat(AsyncAuditLog.toTextAndEscape(null)).isEqualTo("null");

    StringBuilder extra = new StringBuilder();
    AsyncAuditLog.appendKeyValue("db", "orders", extra);
    AsyncAuditLog.appendKeyValue("empty", "", extra);
    AsyncAuditLog.appendKeyValue("note", "a,b", extra);
    assertThat(extra.toString()).isEqualTo("db:orders^note:a\uff0cb");
  }

  @Test
  void dyeingRenamesOnlyWhenOn() {
    // Dyeing is process-wide: the value in force and the default table prefixes are put back.
    String before = EnvDyeing.getDyeing();
    DbDyeing.init(new String[] {"t_"});
    try {
      EnvDyeing.initDyeing("", "db,redis");
      assertThat(DbDyeing.dyeingSql("select * from t_order")).isEqualTo("select * from t_order");
      assertThat(RedisDyeing.dyeingKey("k")).isEqualTo("k");

      EnvDyeing.initDyeing("qa", "db,redis");
      assertThat(DbDyeing.dyeingSql("select * from t_order")).isEqualTo("select * from t_order_qa");
      assertThat(DbDyeing.dyeingSql("select * from t_order_qa")).isEqualTo("select * from t_order_qa");
      assertThat(DbDyeing.undyeingTable("t_order_qa")).isEqualTo("t_order");
      assertThat(DbDyeing.dyeingSql("select * from v_report")).isEqualTo("select * from v_report");
      assertThat(RedisDyeing.dyeingCollection(Collections.singletonList("k"))).containsExactly("k_qa");

      // With environment dyeing off, a stress call's marker is put in front instead.
      EnvDyeing.initDyeing("", "db,redis");
      Trace.startForServer(RpcMeta.Trace.newBuilder().setStressDyeing("st").build(), "TEST", "rules", 0, 0);
      try {
        assertThat(DbDyeing.dyeingSql("select * from t_order")).isEqualTo("select * from st_t_order");
        assertThat(RedisDyeing.dyeingKey("k")).isEqualTo("st_k");
      } finally {
        Trace.clearContext();
      }
      assertThat(RedisDyeing.dyeingKey("k")).isEqualTo("k");
    } finally {
      EnvDyeing.initDyeing(before, "none");
      DbDyeing.init(new String[] {"t_", "v_"});
    }
  }
}
