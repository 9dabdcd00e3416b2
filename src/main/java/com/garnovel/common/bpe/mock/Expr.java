/*
 * Boolean condition evaluated against string values looked up by key.
 */
package com.garnovel.common.bpe.mock;

public interface Expr {
    boolean eval(DataProvider data);
    public static interface DataProvider {
        String get(String key);
    }
}
