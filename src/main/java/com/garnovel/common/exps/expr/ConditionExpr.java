/*
 * Boolean condition tested against a map of string parameters.
 */
package com.garnovel.common.exps.expr;

import java.util.Map;

public interface ConditionExpr {

    boolean eval(Map<String, String> params);

}
