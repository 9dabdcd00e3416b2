/*
 * Splits strings on a separator, trims each piece, and caches the resulting list per input string,
 * so repeated inputs get back the same list instance.
 */
package com.garnovel.common.bpe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

class Splitter {
  public static final Splitter commaSplitter = new Splitter(",");

  public Splitter(String sep) {
    this.sep = sep;
  }

  private String sep;

  private ConcurrentHashMap<String, List<String>> map = new ConcurrentHashMap();

  public List<String> split(String s) {
    List<String> ss = map.get(s);
    if (ss == null) {
      ss = new ArrayList<>();
      // String.split treats sep as a regular expression and drops trailing empty pieces, so "a,
      // b," gives [a, b].
      String[] nss = s.split(sep);
      for (String t : nss) {
        ss.add(t.trim());
      }
      map.put(s, ss);
    }
    return ss;
  }
}
