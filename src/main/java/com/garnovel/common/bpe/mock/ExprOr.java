/*
 * Disjunction of child expressions, evaluated in list order and stopping at the first true; an
 * empty list is false.
 */
package com.garnovel.common.bpe.mock;

import java.util.ArrayList;
import java.util.List;

class ExprOr implements Expr {
    List<Expr> list = new ArrayList<>();

    @Override
    public boolean eval(DataProvider data) {
        for (Expr expr: list) {
            if (expr.eval(data)) {
                return true;
            }
        }
        return false;
    }
}
