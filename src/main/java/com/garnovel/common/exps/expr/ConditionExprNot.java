/*
 * Negates its wrapped condition, so an inner false caused by a missing key becomes true.
 */
package com.garnovel.common.exps.expr;

import java.util.Map;

/**
 * 取反表达式，expr 表达式取反
 */
class ConditionExprNot implements ConditionExpr {

    ConditionExpr expr;

    ConditionExprNot(ConditionExpr expr) {
        this.expr = expr;
    }

    @Override
    public boolean eval(Map<String, String> params) {
        return !expr.eval(params);
    }
}
