/*
 * Accepts a value only when its toString matches the whole regex compiled once at construction;
 * null always fails.
 */
package com.garnovel.common.bpe;

import java.util.regex.Pattern;

class PatternValidator implements Validator {
    Pattern pattern;
    PatternValidator(String regex) {
        pattern = Pattern.compile(regex);
    }
    @Override
    public boolean validate(Object v) {
        if (v == null) {
            return false;
        }
        String s = v.toString();
        return pattern.matcher(s).matches();
    }
}
