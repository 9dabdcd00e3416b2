/*
 * Builds SQL text by replacing ${name} placeholders with escaped request values or configured
 * defaults, and turns underscore names into camel case. A request value that lands outside single
 * quotes must be a number or match a column-list pattern, or the replacement fails.
 */
package com.garnovel.common.bpe.plugin;

import com.garnovel.common.bpe.FlowMap;

import java.util.List;
import java.util.regex.Pattern;

import krpc.rpc.util.TypeSafe;

class ConvertUtils {

  private static int offset = 'A' - 'a';

  private static String[] attackKeys = "script ,exec ,select ,update ,delete ,insert ,create ,alter ,drop ,truncate ".split(",");

  /**
   * Accepts an empty value or a comma-separated list of words, dotted names or numbers, each
   * optionally negative and followed by asc or desc in any case, such as id, name DESC.
   */
  private static final Pattern unquotedValuePattern = Pattern.compile(
      "^\\s*(-?[\\w.]+(\\s+(?i:asc|desc))?(\\s*,\\s*-?[\\w.]+(\\s+(?i:asc|desc))?)*)?\\s*$");

  /**
   * Counts single quotes in the original SQL before each holder. An even count puts the holder
   * outside a literal, where a non-number must match unquotedValuePattern or this throws. In
   * select '${a}' the count before the holder is 1, so any text is allowed there.
   */
  private static String replaceHolder(String sql, String holder, Object v, String vs) {
    StringBuilder b = new StringBuilder();
    int from = 0;
    int quotes = 0;
    int pos;
    while ((pos = sql.indexOf(holder, from)) >= 0) {
      for (int i = from; i < pos; i++) {
        if (sql.charAt(i) == '\'') {
          quotes++;
        }
      }
      if (quotes % 2 == 0 && !(v instanceof Number) && !unquotedValuePattern.matcher(vs).matches()) {
        throw new IllegalArgumentException("invalid value for placeholder " + holder);
      }
      b.append(sql, from, pos).append(vs);
      from = pos + holder.length();
    }
    b.append(sql.substring(from));
    return b.toString();
  }

  /**
   * USER_NAME becomes userName. A trailing underscore is dropped, and a__b gives a_b because the
   * second underscore is appended as the next character.
   */
  public static String toCamelCase(String s) {
      if (s.indexOf("_") < 0) {
          return s;
      }
      StringBuilder b = new StringBuilder();
      char[] chs = s.toLowerCase().toCharArray();
      for (int i = 0; i < chs.length; i++) {
          char ch = chs[i];
          if (ch == '_') {
              if (i + 1 < chs.length) {
                  char nextChar = chs[i + 1];
                  if (nextChar >= 'a' && nextChar <= 'z') {
                      nextChar += offset;
                  }
                  b.append(nextChar);
                  i++;
              }
          } else {
              b.append(ch);
          }
      }
      return b.toString();
  }

  public static String escapeValue(Object o) {
    if (o == null) {
      return "";
    }
    if (o instanceof Number) {
      return o.toString();
    }
    String s = TypeSafe.anyToString(o);

    if (s.isEmpty()) {
      return "";
    }

    return s.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * @param sql 带有占位符的sql
   */
  public static String replaceSql(String sql, List<String> replaceHolderNames, List<String> defaultValues, FlowMap req) {
    if (replaceHolderNames != null) {
      int idx = 0;
      for (String name : replaceHolderNames) {
        Object v = req.v(name);
        boolean fromRequest = true;
        // A null or empty request value takes the default at the same index, so defaultValues must
        // be at least as long as the names list.
        if (v == null || v.toString().isEmpty()) {
          String defaultValue = defaultValues.get(idx);
          if (defaultValue != null) {
            v = defaultValue;
            fromRequest = false;
          }
        }
        String vs = escapeValue(v);

        // Only a request value is checked; a default is the SQL's own text.
        sql = fromRequest ? replaceHolder(sql, "${" + name + "}", v, vs) : sql.replace("${" + name + "}", vs);
        idx++;
      }
    }
    return sql;
  }
}
