/*
 * Tests whether the key's value is in the comma-separated list, or not in it for any operator
 * other than "in"; a key with no value is always false.
 */
package com.garnovel.common.bpe.mock;

import java.util.HashSet;
import java.util.Set;

class ExprIn implements Expr {
    String key;
    String operator;
    Set<String> strs = new HashSet<>();
    ExprIn(String key, String operator, String values) {
        this.key = key;
        this.operator = operator;
        // " a, b,,c" yields {a, b, c}: items are trimmed, blanks dropped, and matching is exact
        // and case-sensitive.
        String[] toss = values.split(",");
        for (String s : toss) {
            s = s.trim();
            if (s.isEmpty()) {
                continue;
            }
            strs.add(s);
        }
    }

    @Override
    public boolean eval(DataProvider data) {
        String v = data.get(key);
        if (v == null) {
            return false;
        }
        boolean ok = strs.contains(v);
        if (operator.equals("in")) {
            return ok;
        }
        return !ok;
    }
}
