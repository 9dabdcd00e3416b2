package com.garnovel.common.bpe.plugin;

import com.garnovel.common.bpe.FlowMap;

import java.util.List;

import krpc.rpc.util.TypeSafe;

class ConvertUtils {

  private static int offset = 'A' - 'a';

  private static String[] attackKeys = "script ,exec ,select ,update ,delete ,insert ,create ,alter ,drop ,truncate ".split(",");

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
        if (v == null || v.toString().isEmpty()) {
          String defaultValue = defaultValues.get(idx);
          if (defaultValue != null) {
            v = defaultValue;
          }
        }
        String vs = escapeValue(v);

        sql = sql.replace("${" + name + "}", vs);
        idx++;
      }
    }
    return sql;
  }
}
