/*
 * Compares one parameter value against a fixed string using the operator given at construction.
 */
package com.garnovel.common.exps.expr;

import java.util.Map;

/**
 * 相等表达式，支持 > ,<,== ,>=,<=,!=
 */
class ConditionExprEqual implements ConditionExpr {

    String key;
    String operator;
    String value;

    ConditionExprEqual(String key, String operator, String value) {
        this.key = key;
        this.operator = operator;
        this.value = value;
        // A null value becomes the empty string so that compareTo in the ordering cases gets a
        // non-null argument.
        if (this.value == null) {
            this.value = "";
        }
    }

    @Override
    public boolean eval(Map<String, String> params) {
        String v = params.get(key);
        // A missing key makes every operator false, including "!=".
        if (v == null) {
            return false;
        }
        switch (operator) {
            case "==":
                return v.equals(value);
            case "!=":
                return !v.equals(value);
            case ">=":
                // The ordering operators compare strings lexicographically, so "10" >= "9" is
                // false.
                return v.compareTo(value) >= 0;
            case "<=":
                return v.compareTo(value) <= 0;
            case ">":
                return v.compareTo(value) > 0;
            case "<":
                return v.compareTo(value) < 0;
        }
        // Any operator not listed above evaluates to false.
        return false;
    }
}
