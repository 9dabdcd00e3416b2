package com.garnovel.common.bpe;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * Accepts only strings of exactly ten characters that SimpleDateFormat parses strictly as
 * yyyy-MM-dd, so 2023-02-29 and 2024-13-01 fail.
 */
class DateValidator implements Validator {

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance.
     */
    static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat initialValue() {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            f.setLenient(false);
            return f;
        }
    };

    @Override
    public boolean validate(Object value) {
        if (value == null) {
            return false;
        }
        String s = value.toString();
        // parse(String) can succeed on a matching prefix and ignore trailing text. Requiring
        // the parse to consume the whole string rejects such input.
        if (s.length() != 10) {
            return false;
        }
        try {
            ParsePosition pos = new ParsePosition(0);
            return dateFormat.get().parse(s, pos) != null && pos.getIndex() == s.length();
        } catch (Exception e) {
            return false;
        }
    }

}
