/*
 * Condition that always evaluates to false, whatever parameters are passed.
 */
package com.garnovel.common.exps.expr;

import java.util.Map;

/**
 * 不允许执行的
 */
public class DummyConditionExpr implements ConditionExpr {
    @Override
    public boolean eval(Map<String, String> params) {
        return false;
    }
}
