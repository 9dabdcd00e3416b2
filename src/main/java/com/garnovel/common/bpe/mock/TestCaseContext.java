/*
 * Keeps, per thread, the MockRule that ServiceMockImpl.runRule last evaluated.
 */
package com.garnovel.common.bpe.mock;

public class TestCaseContext {
    static ThreadLocal<MockRule> currentRule = new ThreadLocal<>();

}
