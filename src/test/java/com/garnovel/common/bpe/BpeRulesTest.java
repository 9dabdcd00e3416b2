/*
 * Checks how Validators.createValidator turns a rule string into a validator, and how
 * validatorService applies the rules a flow class registers. The first test gives each kind of
 * rule values that pass and values that fail. The second loads RuledFlow so that its static block
 * registers its rules. It then validates whole maps by the flow's class name and checks the
 * retCode and retMsg of the first failure.
 */
package com.garnovel.common.bpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The validation rules B4 rests on. */
class BpeRulesTest {

    @Test
    void ruleWordsPickTheirValidators() {
        // The rule word still selects the date validator with spaces around it and a capital
        // letter. 2023-02-29 fails because 2023 is not a leap year, and 2024-2-9 fails because
        // month and day lack two digits.
        Validator date = Validators.createValidator(" Date ");
        assertTrue(date.validate("2024-02-29"));
        assertFalse(date.validate("2023-02-29"));
        assertFalse(date.validate("2024-13-01"));
        assertFalse(date.validate("2024-2-9"));

        Validator dbl = Validators.createValidator("double");
        assertTrue(dbl.validate(3));
        assertTrue(dbl.validate("-1.5e3"));
        assertFalse(dbl.validate("1,5"));

        Validator arrlen = Validators.createValidator("arrlen:2-3");
        assertTrue(arrlen.validate(List.of(1, 2)));
        assertFalse(arrlen.validate(List.of(1)));
        assertFalse(arrlen.validate("abcd"));
        assertFalse(arrlen.validate(null));
        // With no lower bound, an empty string of length 0 passes. A single bound of 3 rejects the
        // two-character "ab".
        assertTrue(Validators.createValidator("arrlen:-2").validate(""));
        assertFalse(Validators.createValidator("arrlen:3").validate("ab"));

        // Null and an empty list pass before any length check. "2-" has no upper bound, so six
        // characters pass and one fails.
        Validator emptyOr = Validators.createValidator("emptyorarrlen:2-");
        assertTrue(emptyOr.validate(null));
        assertTrue(emptyOr.validate(List.of()));
        assertTrue(emptyOr.validate("abcdef"));
        assertFalse(emptyOr.validate("a"));

        Validator regex = Validators.createValidator("[a-z]+");
        assertTrue(regex.validate("abc"));
        assertFalse(regex.validate("abc1"));
        assertFalse(regex.validate(null));
    }

    /** Rules of a flow class, added in its static block. */
    static class RuledFlow extends SyncFlow {
        static {
            addRule("a,b", "double###arrlen:1-3", -9, "bad %s");
            addRule("c", "date");
        }

        @Override
        public FlowRes entry(FlowReq req) {
            return ok();
        }
    }

    @Test
    void everyFieldGetsEveryRuleAndTheFirstFailureAnswers() throws Exception {
        // Class.forName initialises RuledFlow and runs its static block, so the rules exist before
        // validate looks them up by name.
        String flow = Class.forName(RuledFlow.class.getName()).getName();
        FlowMap good = new FlowMap("a", "1.5").append("b", 2).append("c", "2024-01-31");
        assertEquals(0, BaseFlow.validatorService.validate(flow, good).retCode());

        // "1234" is a valid double but has four characters, so arrlen:1-3 fails on b. The rule's
        // own code -9 and its "bad %s" message, filled with the field name, answer.
        FlowRes res = BaseFlow.validatorService.validate(flow, new FlowMap("*", good).append("b", "1234"));
        assertEquals(-9, res.retCode());
        assertEquals("bad b", res.s("retMsg"));

        // A null c fails the date rule, which has no code of its own, so the default -702 and
        // "validate error: c" answer.
        res = BaseFlow.validatorService.validate(flow, new FlowMap("*", good).append("c", null));
        assertEquals(-702, res.retCode());
        assertEquals("validate error: c", res.s("retMsg"));
    }
}
