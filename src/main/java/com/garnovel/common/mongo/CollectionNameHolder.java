/*
 * Per-thread slot holding the undyed collection name of the current Mongo call.
 */
package com.garnovel.common.mongo;

public class CollectionNameHolder {
  public final static ThreadLocal<String> collectionName = new ThreadLocal<>();
}
