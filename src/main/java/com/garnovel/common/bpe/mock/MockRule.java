/*
 * Holds one parsed mock rule and its call counters; toString shows only test, target and match
 * text.
 */
package com.garnovel.common.bpe.mock;

import java.util.Map;

public class MockRule {
    String test;
    String forName;
    String match;
    int sleep;
    Map<String, Object> result;
    Expr matchExpr;
    /**
     * Raised by each evaluation in ServiceMockImpl.runRule; startTime is reset when the count
     * leaves zero.
     */
    int times = 0;
    long startTime = System.currentTimeMillis();

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("rule: ");
        b.append("test=").append(this.test).append(",");
        b.append("for=").append(this.forName).append(",");
        b.append("match=").append(this.match);
        return b.toString();
    }
}
