/*
 * Matches one parameter value against a regular expression and optionally negates the result.
 */
package com.garnovel.common.exps.expr;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * 正则表达式
 * key =~ /xxxx/
 * key !~ /xxxx/
 */
class ConditionExprPattern implements ConditionExpr {

    String key;
    String operator;
    Pattern pattern;

    ConditionExprPattern(String key, String operator, String value) {
        this.key = key;
        this.operator = operator;
        // Compiled once here, so a bad expression throws PatternSyntaxException at construction.
        this.pattern = Pattern.compile(value);
    }

    @Override
    public boolean eval(Map<String, String> params) {
        String v = params.get(key);
        if (v == null) {
            return false;
        }
        // matches() requires the whole value to match: "ab" does not match "xaby".
        boolean ok = pattern.matcher(v).matches();
        // Any operator besides "=~" negates.
        if(operator.equals("=~")){
            return ok;
        }
        return !ok;
    }
}
