package com.garnovel.common.bpe;

import java.util.List;

/**
 * Checks a length: the size of a list, else the length of the value's text. lenSpec is "n"
 * (exactly n), "min-max", "min-" (at least min) or "-max" (at most max). Null never passes.
 */
class ArrlenValidator implements Validator {
    int min;
    int max;

    ArrlenValidator(String lenSpec) {
        String s = lenSpec.trim();
        int p = s.indexOf('-');
        if (p < 0) {
            min = max = Integer.parseInt(s);
        } else {
            min = p == 0 ? 0 : Integer.parseInt(s.substring(0, p).trim());
            max = p == s.length() - 1 ? Integer.MAX_VALUE : Integer.parseInt(s.substring(p + 1).trim());
        }
    }

    @Override
    public boolean validate(Object value) {
        if (value == null) {
            return false;
        }
        int len = value instanceof List ? ((List) value).size() : value.toString().length();
        return len >= min && len <= max;
    }
}
