/*
 * Logical AND node that evaluates its child conditions in list order.
 */
package com.garnovel.common.exps.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 与表达式
 * expr1 && expr2
 */
class ConditionExprAnd implements ConditionExpr {

    List<ConditionExpr> list = new ArrayList<>();

    @Override
    public boolean eval(Map<String, String> params) {
        // Stops at the first false child, so later children are not evaluated; an empty list
        // yields true.
        for (ConditionExpr expr : list) {
            if (!expr.eval(params)) {
                return false;
            }
        }
        return true;
    }
}
