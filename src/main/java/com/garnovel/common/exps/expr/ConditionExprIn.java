/*
 * Tests whether one parameter value is a member of a fixed set parsed from a comma-separated
 * string.
 */
package com.garnovel.common.exps.expr;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * in 表达式
 * key in (xxx、xxxx、。。)
 * key not in (xxxx、xxx、。。)
 */
class ConditionExprIn implements ConditionExpr {

    String key;
    String operator;
    Set<String> strs = new HashSet<>();

    ConditionExprIn(String key, String operator, String values) {
        this.key = key;
        this.operator = operator;
        // Only ASCII commas separate items, and blanks are dropped after trimming, so " a, ,b "
        // gives {a, b}.
        String[] toss = values.split(",");
        for(String s : toss){
            s = s.trim();
            if(s.isEmpty()== false){
                strs.add(s);
            }
        }
    }

    @Override
    public boolean eval(Map<String, String> params) {
        String v = params.get(key);
        // A missing key gives false for both "in" and the negated form.
        if (v == null) {
            return false;
        }
        boolean ok = strs.contains(v);
        // Any operator other than exactly "in" negates the membership result.
        if(operator.equals("in")){
            return ok;
        }
        return !ok;
    }
}
