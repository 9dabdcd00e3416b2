/*
 * Compares the value at a key with a literal using ==, !=, >=, <=, > or <. A key with no value
 * makes every operator false, != included, and an unknown operator is also false. == and !=
 * compare strings exactly. The ordering operators compare as doubles when both sides parse and the
 * literal was not quoted, and otherwise compare strings lexicographically.
 */
package com.garnovel.common.bpe.mock;

class ExprEqual implements Expr {
    String key;
    String operator;
    String value;
    /**
     * Set for a quoted literal; it forces string comparison even for numeric text, so "10" then
     * sorts below "9".
     */
    boolean hasQuota;
    ExprEqual(String key, String operator, String value, boolean hasQuota) {
        this.key = key;
        this.operator = operator;
        this.value = value;
        this.hasQuota = hasQuota;
        // A null literal becomes an empty string, so the comparisons below never receive null.
        if (this.value == null) {
            this.value = "";
        }
    }

    @Override
    public boolean eval(DataProvider data) {
        String v = data.get(key);
        if (v == null) {
            return false;
        }
        switch (operator) {
            case "==":
                return v.equals(value);
            case "!=":
                return !v.equals(value);
            case ">=":
                if (isBothNumber(v, value)) {
                    return parseDouble(v) >= parseDouble(value);
                }
                return v.compareTo(value) >= 0;
            case "<=":
                if (isBothNumber(v, value)) {
                    return parseDouble(v) <= parseDouble(value);
                }
                return v.compareTo(value) <= 0;
            case ">":
                if (isBothNumber(v, value)) {
                    return parseDouble(v) > parseDouble(value);
                }
                return v.compareTo(value) > 0;
            case "<":
                if (isBothNumber(v, value)) {
                    return parseDouble(v) < parseDouble(value);
                }
                return v.compareTo(value) < 0;
        }

        return false;
    }

    boolean isBothNumber(String k, String v) {
        try {
            Double.parseDouble(k);
            Double.parseDouble(v);
            return !hasQuota;
        } catch (Exception e) {
        }
        return false;
    }
    double parseDouble(String v) {
        return Double.parseDouble(v);
    }
}
