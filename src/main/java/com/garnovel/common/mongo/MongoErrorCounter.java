/*
 * Thread-safe per-address error tallies; getErrorCounts hands over the whole map and starts a
 * fresh one, so each error is reported once.
 */
package com.garnovel.common.mongo;

import java.util.HashMap;

public class MongoErrorCounter {
  private static HashMap<String, Integer> errorCounts =
      new HashMap<>();

  public static synchronized void addErrorCount(String add) {
    int n = errorCounts.getOrDefault(add, 0);
    n++;
    errorCounts.put(add, n);
  }

  public static synchronized HashMap<String, Integer> getErrorCounts() {
    HashMap<String, Integer> t = errorCounts;
    errorCounts = new HashMap<>();
    return t;
  }
}
