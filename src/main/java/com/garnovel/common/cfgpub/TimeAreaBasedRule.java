/*
 * Adds an area id to a time-based rule; RuleUtil ranks rules by it.
 */
package com.garnovel.common.cfgpub;

public interface TimeAreaBasedRule extends TimeBasedRule {
    public String getArea();
}
