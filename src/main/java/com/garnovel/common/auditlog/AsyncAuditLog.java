package com.garnovel.common.auditlog;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import krpc.common.Json;
import krpc.rpc.core.ServerContextData;
import krpc.rpc.core.proto.RpcMeta;
import krpc.trace.Span;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit lines for the calls to each backend, and the helpers that build them. A line is one text
 * line: fields are joined by ",   ", items inside a field by "^", and an item is "key:value".
 * Lines are written through {@link AsyncAuditLogPool}: calls to a backend go to the logger
 * "auditlog.client", server-side calls (xxl-job handler runs) to "auditlog.server".
 */
public class AsyncAuditLog {
  private static final Logger clientLog = LoggerFactory.getLogger("auditlog.client");
  private static final Logger serverLog = LoggerFactory.getLogger("auditlog.server");

  /**
   * Per-backend switches for the text line. When off, callers still report and warn about slow
   * calls; only the line is skipped.
   */
  public static boolean dbEnabled = true;
  public static boolean httpEnabled = true;
  public static boolean mongoEnabled = true;
  public static boolean hbaseEnabled = true;
  public static boolean mqEnabled = true;
  public static boolean ossEnabled = true;
  public static boolean xxlEnabled = true;

  private static final DateTimeFormatter timestampFormatter =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

  /**
   * True for classes with their own toString; other objects (beans) are written as json.
   */
  private static final ClassValue<Boolean> hasOwnToString = new ClassValue<Boolean>() {
    @Override
    protected Boolean computeValue(Class<?> cls) {
      try {
        return cls.getMethod("toString").getDeclaringClass() != Object.class;
      } catch (NoSuchMethodException e) {
        return false;
      }
    }
  };

  public static boolean isDbEnabled() {
    return dbEnabled;
  }

  public static boolean isHttpEnabled() {
    return httpEnabled;
  }

  public static boolean isMongoEnabled() {
    return mongoEnabled;
  }

  public static boolean isHbaseEnabled() {
    return hbaseEnabled;
  }

  public static boolean isMqEnabled() {
    return mqEnabled;
  }

  public static boolean isOssEnabled() {
    return ossEnabled;
  }

  public static boolean isXxlEnabled() {
    return xxlEnabled;
  }

  public static void logDb(String s) {
    AsyncAuditLogPool.asyncLog(clientLog, s, false);
  }

  public static void logHttp(String s) {
    AsyncAuditLogPool.asyncLog(clientLog, s, false);
  }

  /**
   * For lines written where the caller's trace may not be the thread's current one, so the stress
   * and atp flags are given instead of read from the thread.
   */
  public static void logHttp(String s, boolean isStress, boolean hasAtpId) {
    AsyncAuditLogPool.asyncLog(clientLog, s, false, isStress, hasAtpId);
  }

  public static void logMongo(String s) {
    AsyncAuditLogPool.asyncLog(clientLog, s, false);
  }

  public static void logHbase(String s) {
    AsyncAuditLogPool.asyncLog(clientLog, s, false);
  }

  public static void logMq(String s) {
    AsyncAuditLogPool.asyncLog(clientLog, s, false);
  }

  public static void logOss(String s) {
    AsyncAuditLogPool.asyncLog(clientLog, s, false);
  }

  public static void logXxl(String s) {
    AsyncAuditLogPool.asyncLog(serverLog, s, true);
  }

  /**
   * The end of the span (start plus time used) as epoch microseconds, e.g. for
   * setResponseTimeMicros. Without a span, the current time.
   */
  public static long nowTs(TraceContext ctx, Span span) {
    if (span == null) {
      return currentMicros();
    }
    return span.getStartMicros() + span.getTimeUsedMicros();
  }

  /**
   * The given epoch microseconds; 0 or less gives the current time.
   */
  public static long nowTs(TraceContext ctx, long micros) {
    if (micros <= 0) {
      return currentMicros();
    }
    return micros;
  }

  /**
   * The time of nowTs as local time text, e.g. "2024-05-01 13:45:10.123".
   */
  public static String now(TraceContext ctx, Span span) {
    return formatMicros(nowTs(ctx, span));
  }

  public static String now(TraceContext ctx, long micros) {
    return formatMicros(nowTs(ctx, micros));
  }

  /**
   * The trace of a server-side call that no client started (a scheduler run): a new trace id, and
   * the stress dyeing when it is given. The span id is left empty, so the server span is the root.
   */
  public static RpcMeta.Trace newServerTrace(String address, String stressDyeing) {
    RpcMeta.Trace.Builder builder = RpcMeta.Trace.newBuilder().setTraceId(UUID.randomUUID().toString().replace("-", ""));
    if (stressDyeing != null && !stressDyeing.isEmpty()) {
      builder.setStressDyeing(stressDyeing);
    }
    return builder.build();
  }

  /**
   * The items below add "key:value" to the extra info, preceded by "^" when it is not empty. An
   * empty or missing value adds nothing.
   */
  public static void appendKeyValue(String key, String value, StringBuilder b) {
    appendItem(b, key, value);
  }

  public static void appendStressDyeing(TraceContext ctx, StringBuilder b) {
    if (ctx == null) {
      return;
    }
    appendItem(b, "stressDyeing", ctx.getTrace().getStressDyeing());
  }

  public static void appendAtpId(TraceContext ctx, StringBuilder b) {
    if (ctx == null) {
      return;
    }
    appendItem(b, "atpId", ctx.getTrace().getAtpId());
  }

  public static void appendMockSource(TraceContext ctx, StringBuilder b) {
    if (ctx == null) {
      return;
    }
    appendItem(b, "mockSource", ctx.getTrace().getMockSource());
  }

  /**
   * Marks calls made while a retry task runs: the retrier sets the trace variable "isRetry".
   */
  public static void appendRetry(TraceContext ctx, StringBuilder b) {
    if (ctx == null) {
      return;
    }
    Object v = ctx.getVar("isRetry");
    if (v != null) {
      appendItem(b, "isRetry", String.valueOf(v));
    }
  }

  /**
   * The duration (microseconds) of the server call in milliseconds, e.g. 1234567 gives
   * "timeUsedMs:1234".
   */
  public static void appendTimeUsed(ServerContextData sctx, StringBuilder b, long duration) {
    appendItem(b, "timeUsedMs", String.valueOf(duration / 1000));
  }

  /**
   * The tags the server call set for its rpc calls, sorted by key.
   */
  public static void appendVars(ServerContextData sctx, StringBuilder b) {
    if (sctx == null || sctx.getTraceContext() == null) {
      return;
    }
    Map<String, String> tags = sctx.getTraceContext().getTagsMapForRpc();
    if (tags == null || tags.isEmpty()) {
      return;
    }
    for (Map.Entry<String, String> entry : new TreeMap<String, String>(tags).entrySet()) {
      appendItem(b, entry.getKey(), entry.getValue());
    }
  }

  /**
   * A String as is, null as "null", maps, collections, arrays and objects without their own
   * toString as json, everything else (numbers, enums, dates, files...) by toString.
   */
  public static String toText(Object o) {
    if (o == null) {
      return "null";
    }
    if (o instanceof String) {
      return (String) o;
    }
    if (o instanceof Map || o instanceof Collection || o.getClass().isArray() || !hasOwnToString.get(o.getClass())) {
      String s = Json.toJson(o);
      if (s != null) {
        return s;
      }
    }
    return String.valueOf(o);
  }

  public static String toTextAndEscape(Object o) {
    return escapeText(toText(o));
  }

  public static String toTextAndEscape(Object o, int maxChars) {
    return escapeText(toText(o), maxChars);
  }

  public static String escapeText(String s) {
    return escapeText(s, -1);
  }

  /**
   * Makes a value safe inside a line: CR and LF become the two characters "\r" and "\n", and the
   * field separator "," becomes the full-width comma U+FF0C, so a value can break neither the line
   * nor its fields. "^" and ":" are kept. The text is first cut to maxChars (a negative maxChars
   * means no limit); null gives "". Escaping twice gives the same text as escaping once.
   */
  public static String escapeText(String s, int maxChars) {
    if (s == null) {
      return "";
    }
    if (maxChars >= 0 && s.length() > maxChars) {
      int end = maxChars;
      // Never keeps half of a surrogate pair.
      if (end > 0 && Character.isHighSurrogate(s.charAt(end - 1))) {
        end--;
      }
      s = s.substring(0, end);
    }
    StringBuilder b = null;
    int len = s.length();
    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);
      String r;
      if (c == '\r') {
        r = "\\r";
      } else if (c == '\n') {
        r = "\\n";
      } else if (c == ',') {
        r = "\uff0c";
      } else {
        if (b != null) {
          b.append(c);
        }
        continue;
      }
      if (b == null) {
        b = new StringBuilder(len + 16);
        b.append(s, 0, i);
      }
      b.append(r);
    }
    return b == null ? s : b.toString();
  }

  private static void appendItem(StringBuilder b, String key, String value) {
    if (value == null || value.isEmpty()) {
      return;
    }
    if (b.length() > 0) {
      b.append("^");
    }
    b.append(key).append(":").append(escapeText(value));
  }

  private static long currentMicros() {
    Instant now = Instant.now();
    return now.getEpochSecond() * 1000000 + now.getNano() / 1000;
  }

  private static String formatMicros(long micros) {
    Instant t = Instant.ofEpochSecond(Math.floorDiv(micros, 1000000L), Math.floorMod(micros, 1000000L) * 1000);
    return timestampFormatter.format(t);
  }
}
