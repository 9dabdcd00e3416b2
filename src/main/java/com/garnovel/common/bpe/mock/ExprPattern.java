/*
 * Evaluates a regex test on one data value. The pattern is compiled once; it must match the whole
 * value for '=~' and must not match it for any other operator, and a missing value fails either
 * way.
 */
package com.garnovel.common.bpe.mock;

import java.util.regex.Pattern;

/**
 * 正则匹配
 */
class ExprPattern implements Expr {
    String key;
    String operator;
    Pattern pattern;

    ExprPattern(String key, String operator, String value) {
        this.key = key;
        this.operator = operator;
        pattern = Pattern.compile(value);
    }

    @Override
    public boolean eval(DataProvider data) {
        String v = data.get(key);
        if (v == null) {
            return false;
        }
        boolean ok = pattern.matcher(v).matches();
        if (operator.equals("=~")) {
            return ok;
        } else {
            return !ok;
        }
    }
}
