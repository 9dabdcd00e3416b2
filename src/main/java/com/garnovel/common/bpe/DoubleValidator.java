/*
 * Accepts Integer, Long, Float or Double instances outright, and any other non-null value whose
 * toString() Double.parseDouble accepts; null and unparsable text fail.
 */
package com.garnovel.common.bpe;

class DoubleValidator implements Validator {

    @Override
    public boolean validate(Object value) {
        if (value == null) {
            return false;
        }
        if ((value instanceof Integer) || (value instanceof Long) || (value instanceof Float) || (value instanceof Double)) {
            return true;
        }
        String s = value.toString();
        try {
            Double.parseDouble(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
