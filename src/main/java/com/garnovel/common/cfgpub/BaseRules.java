/*
 * Indexes rules by their key values joined with underscores. It finds the best rule for a
 * condition by trying wildcard patterns from most to least specific.
 */
package com.garnovel.common.cfgpub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseRules<T extends BaseRule> {
    private String[] keyNames;
    /**
     * Rules with the same joined key overwrite each other, so the last one in the list wins.
     */
    Map<String, T> rules = new HashMap();

    public BaseRules(String[] keyNames, List<T> ruleList) {
        this.keyNames = keyNames;
        buildRules(ruleList);
    }

    private void buildRules(List<T> ruleList) {
        for (T t : ruleList) {
            String key = RuleUtil.buildKey(keyNames, t);
            rules.put(key, t);
        }
    }

    public T findRule(Condition cond, T defaultValue) {
        T t = findRule(cond);
        if (t == null) {
            return defaultValue;
        }
        return t;
    }

    /**
     * Returns the first stored rule that matches a pattern from RuleUtil.buildPatterns. An exact
     * value on an earlier key name therefore beats a "0" wildcard there. Returns null when nothing
     * matches.
     */
    public T findRule(Condition cond) {
        List<String> keys = RuleUtil.buildPatterns(keyNames, cond);
        for (String key : keys) {
            T r = rules.get(key);
            if (r != null) {
                return r;
            }
        }

        return null;
    }

}
