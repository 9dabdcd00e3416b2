package com.garnovel.common.cfgpub;

import java.util.HashMap;
import java.util.Map;

/**
 * What a rule lookup is asked for: the values of the rule key names, plus the optional
 * RuleUtil.CURRENT_TIME ("now", "yyyy-MM-dd HH:mm:ss"; absent means the clock) and RuleUtil.LAT /
 * RuleUtil.LON (degrees, needed only for rules with an area). A key never set gives null.
 */
public class Condition {
    private final Map<String, String> values = new HashMap<>();

    /**
     * Sets a value as its string form; a null value removes the key.
     */
    public Condition put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, String.valueOf(value));
        }
        return this;
    }

    public String getValue(String key) {
        return values.get(key);
    }
}
