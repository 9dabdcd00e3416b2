/*
 * Checks one field value and returns true when it passes the rule.
 */
package com.garnovel.common.bpe;

public interface Validator {
  boolean validate(Object value);
}
