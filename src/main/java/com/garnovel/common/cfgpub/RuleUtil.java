/*
 * Builds string keys for rule lookup and ranks area- and time-based rules. A rule's key joins its
 * values in key-name order with underscores. A condition expands into every pattern in which each
 * value is either kept or replaced by the wildcard "0", most specific first, and the result is
 * cached per thread. Rules are ranked by area first, then by begin time.
 */
package com.garnovel.common.cfgpub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleUtil {
    public static final String KEY_FORMAT = "_";
    public static final String ZERO = "0";
    public static final String CURRENT_TIME = "now";
    public static final String LAT = "lat";
    public static final String LON = "lon";
    // 浮点数比较误差阈值
    private static final double DEFAULT_DELTA = 1E-6;

    /**
     * StringBuilder appends a null value as the text "null", so such a rule matches only a
     * condition whose value is also null.
     */
    public static String buildKey(String[] keyNames, BaseRule rule) {
        List<String> values = new ArrayList<>(keyNames.length);
        for (String key : keyNames) {
            values.add(rule.getValue(key));
        }

        return buildKey(values);
    }

    /**
     * Per-thread cache from joined condition values to their pattern list, so no locking is
     * needed; entries last for the life of the thread.
     */
    private static ThreadLocal<Map<String, List<String>>> thKeysMap = new ThreadLocal<>();

    public static List<String> buildPatterns(String[] keyNames, Condition cond) {
        List<String> values = new ArrayList<>(keyNames.length);
        for (String key : keyNames) {
            values.add(cond.getValue(key));
        }

        Map<String, List<String>> keysMap = thKeysMap.get();
        if (keysMap == null) {
            keysMap = new HashMap<>();
            thKeysMap.set(keysMap);
        }

        String key = RuleUtil.buildKey(values);
        // The cached list itself is returned, so callers must not modify it.
        List<String> patterns = keysMap.get(key);
        if (patterns != null) {
            return patterns;
        } else {
            patterns = new ArrayList<>();
        }

        genPatterns(values, 0, patterns);

        keysMap.put(key, patterns);

        return patterns;
    }

    /**
     * Each step doubles the list, giving 2^n patterns for n values; for [a, b] it yields [a, 0],
     * then [a_b, a_0, 0_b, 0_0]. Putting the real value before the wildcard at every step places
     * exact matches first and lets earlier key names outweigh later ones. A value equal to "0"
     * produces duplicate patterns.
     */
    public static void genPatterns(List<String> values, int step, List<String> patterns) {
        if (step >= values.size()) {
            return;
        }

        String v = values.get(step);
        List<String> temp = new ArrayList<>();
        if (patterns.size() == 0) {
            temp.add(v);
            temp.add(ZERO);
        } else {
            for (String p : patterns) {
                temp.add(p + KEY_FORMAT + v);
                temp.add(p + KEY_FORMAT + ZERO);
            }
        }

        // Replaced in place because the caller holds this list and caches it.
        patterns.clear();
        patterns.addAll(temp);
        genPatterns(values, step + 1, patterns);
    }

    public static String buildKey(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(KEY_FORMAT);
            }
            sb.append(value);
        }

        return sb.toString();
    }

    /**
     * Parses in the JVM's default time zone and returns epoch seconds; null or unparsable input
     * returns 0. A new formatter is made per call because SimpleDateFormat is not thread-safe.
     */
    public static long parseTimestamp(String dt) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return df.parse(dt).getTime() / 1000;
        } catch (Exception e) {
        }

        return 0;
    }

    // 基于区域和起始时间比较
    public static int compareRule(GeoFences geoFences, TimeAreaBasedRule r1, TimeAreaBasedRule r2) {
        // A negative result means r1 ranks first. Ties on area fall back to comparing begin-time
        // strings, which must both be non-null.
        int v = compareByArea(geoFences, r1, r2);
        if (v != 0) {
            return v;
        }

        String t1 = r1.getBeginTime();
        String t2 = r2.getBeginTime();
        return t1.compareTo(t2);
    }

    // 基于区域比较
    public static int compareByArea(GeoFences geoFences, TimeAreaBasedRule r1, TimeAreaBasedRule r2) {
        // 非空区域优先
        if (!isEmptyArea(r1.getArea()) && isEmptyArea(r2.getArea())) {
            // Rules without an area (null, "" or "0") rank after those with one, and two empty
            // areas tie.
            return -1;
        } else if (isEmptyArea(r1.getArea()) && !isEmptyArea(r2.getArea())) {
            return 1;
        } else if (isEmptyArea(r1.getArea()) && isEmptyArea(r2.getArea())) {
            return 0;
        }

        // Both areas are set from here on. An area id missing from geoFences ranks after one that
        // is found, and two missing ids tie.
        GeoFence g1 = geoFences.getMap().get(r1.getArea());
        GeoFence g2 = geoFences.getMap().get(r2.getArea());

        if (g1 == null && g2 == null) {
            return 0;
        } else if (g1 != null && g2 == null) {
            return -1;
        } else if (g1 == null && g2 != null) {
            return 1;
        }

        // The smaller proportion ranks first, but a near-zero one ranks last. For example, 0.002
        // vs 0.01 gives -1, and 0.002 vs 0 also gives -1.
        double d1 = g1.getProportion();
        double d2 = g2.getProportion();

        // 面积小的优先
        if (considerZero(d1) && considerZero(d2)) {
            return 0;
        } else if (!considerZero(d1) && considerZero(d2)) {
            return -1;
        } else if (considerZero(d1) && !considerZero(d2)) {
            return 1;
        }

        return Double.compare(d1, d2);
    }

    /**
     * Treats magnitudes up to 1e-6 as zero to absorb floating-point error.
     */
    public static boolean considerZero(double value) {
        return Math.abs(value) <= DEFAULT_DELTA;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * "0" counts as empty, matching the wildcard used in patterns.
     */
    public static boolean isEmptyArea(String s) {
        return s == null || s.isEmpty() || s.equals(ZERO);
    }
}
