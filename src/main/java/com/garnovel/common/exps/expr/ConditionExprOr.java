/*
 * Logical OR node that evaluates its child conditions in list order.
 */
package com.garnovel.common.exps.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 或表达式
 * expr1 || expr2
 */
class ConditionExprOr implements ConditionExpr {

    List<ConditionExpr> list = new ArrayList<>();

    @Override
    public boolean eval(Map<String, String> params) {
        // Returns at the first true child; an empty list yields false.
        for (ConditionExpr expr : list) {
            if (expr.eval(params)) {
                return true;
            }
        }
        return false;
    }
}
