/*
 * Expression that matches any data; the parser returns it for blank input.
 */
package com.garnovel.common.bpe.mock;

/**
 * return true
 */
class ExprTrue implements Expr {
    @Override
    public boolean eval(DataProvider data) {
        return true;
    }
}
