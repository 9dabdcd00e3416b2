/*
 * Inverts the result of the single wrapped expression.
 */
package com.garnovel.common.bpe.mock;

class ExprNot implements Expr {
    Expr expr;
    ExprNot(Expr expr) {
        this.expr = expr;
    }

    @Override
    public boolean eval(DataProvider data) {
        return !expr.eval(data);
    }
}
