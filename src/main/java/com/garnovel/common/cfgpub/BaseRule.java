/*
 * Exposes a rule's value for a named key, from which lookup keys are built.
 */
package com.garnovel.common.cfgpub;

public interface BaseRule {
    String getValue(String key);
}
