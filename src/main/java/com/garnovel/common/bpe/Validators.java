package com.garnovel.common.bpe;

/**
 * Makes the validator of one rule of addRule: "date" (yyyy-MM-dd), "double" (a number),
 * "arrlen:lenSpec" and "emptyorarrlen:lenSpec" (see ArrlenValidator), any other text is a regex
 * the whole value must match.
 */
class Validators {

    static Validator createValidator(String rule) {
        String word = rule.trim();
        String lower = word.toLowerCase();
        if (lower.equals("date")) {
            return new DateValidator();
        }
        if (lower.equals("double")) {
            return new DoubleValidator();
        }
        if (lower.startsWith("arrlen:")) {
            return new ArrlenValidator(word.substring("arrlen:".length()));
        }
        if (lower.startsWith("emptyorarrlen:")) {
            return new EmptyOrArrlenValidator(word.substring("emptyorarrlen:".length()));
        }
        return new PatternValidator(word);
    }
}
