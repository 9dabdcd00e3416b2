/*
 * Conjunction of child expressions, evaluated in list order and stopping at the first false; an
 * empty list is true.
 */
package com.garnovel.common.bpe.mock;

import java.util.ArrayList;
import java.util.List;

class ExprAnd implements Expr {
    List<Expr> list = new ArrayList<>();

    @Override
    public boolean eval(DataProvider data) {
        for (Expr expr: list) {
            if (!expr.eval(data)) {
                return false;
            }
        }
        return true;
    }
}
