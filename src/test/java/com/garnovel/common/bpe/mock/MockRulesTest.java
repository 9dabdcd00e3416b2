/*
 * Checks the match-expression language of mock rules, evaluated against the fixed request REQ, and
 * how ServiceMockImpl loads YAML rules and picks one. ExprParser.parse returns null for malformed
 * text, and eval evaluates a parsed expression through an ExprDataProvider over REQ.
 */
package com.garnovel.common.bpe.mock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnovel.common.bpe.FlowMap;
import com.garnovel.common.bpe.FlowReq;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules B8's .mock files rest on: match expressions and the choice of a rule. */
class MockRulesTest {

    /**
     * The nested order map holds a list so that dotted paths with an index such as
     * order.items[1].sku can be resolved.
     */
    static final FlowMap REQ = new FlowMap("a", 1).append("b", 0).append("c", 0).append("age", 10)
            .append("city", "sh").append("name", "bob")
            .append("order", Map.of("items", List.of(Map.of("sku", "x1"), Map.of("sku", "y2"))));

    static boolean eval(String match) {
        return new ExprParser().parse(match).eval(new ExprDataProvider(REQ));
    }

    @Test
    void matchExpressions() {
        // && binds tighter than ||, ! applies to the next operand or bracket
        assertTrue(eval("a == 1 || b == 2 && c == 3"));
        // The brackets put || first. That makes the left side true, and the whole expression false
        // because c is 0, not 3.
        assertFalse(eval("(a == 1 || b == 2) && c == 3"));
        // ! binds to the comparison b == 1, and b is 0, so !b == 1 is true.
        assertTrue(eval("!(a == 2) && !b == 1"));
        assertFalse(eval("!!(a == 2)"));
        assertTrue(eval("city in bj, sh && city not_in gz"));
        assertTrue(eval("name =~ b.b && name !~ \"a.*\""));
        // numbers compare as numbers unless the literal is quoted
        assertTrue(eval("age > 9 && age <= 10"));
        // Quoted, "9" is compared as text, and "10" sorts before "9", so the comparison is false.
        assertFalse(eval("age > \"9\""));
        assertTrue(eval("order.items[1].sku == y2"));
        // a missing value fails every comparison
        assertFalse(eval("nosuch != 1"));
        assertTrue(eval(""));
        assertNull(new ExprParser().parse("a == 1 &&"));
        assertNull(new ExprParser().parse("(a == 1"));
        assertNull(new ExprParser().parse("(a == 1) (b == 2)"));
    }

    @Test
    void firstFittingRuleOfTheTestCaseAnswers() {
        ServiceMockImpl mock = new ServiceMockImpl();
        // Three of the six entries survive: the ones for other.x.y, the malformed match 'n == '
        // and the scalar result 9 are dropped. bpe.X.Y is kept and matches x.y.
        List<MockRule> rules = mock.loadYamlFile(String.join("\n",
                "- {for: other.x.y, result: {v: 0}}",
                "- {for: bpe.X.Y, test: t1, result: {v: 1}}",
                "- {for: bpe.x.y, match: 'n == ', result: {v: 9}}",
                "- {for: bpe.x.y, result: 9}",
                "- {for: bpe.x.y, match: 'n > 2', do: {sleep: 1}, result: {v: 2}}",
                "- {for: bpe.x.y, result: {v: 3}}"));
        assertEquals(3, rules.size());
        // Test t1 picks the rule bound to t1 even though later rules also fit.
        assertEquals(1, mock.runRule(rules, "t1", "x.y", new FlowReq("n", 5)).i("v"));
        // Under t2 the t1-only rule is skipped, and n = 5 satisfies n > 2, so that rule answers v
        // = 2.
        assertEquals(2, mock.runRule(rules, "t2", "x.y", new FlowReq("n", 5)).i("v"));
        // n = 1 fails n > 2, so the unconditional rule answers v = 3. For x.z no rule exists and
        // the result is null.
        assertEquals(3, mock.runRule(rules, "t2", "x.y", new FlowReq("n", 1)).i("v"));
        assertNull(mock.runRule(rules, "t2", "x.z", new FlowReq("n", 1)));
    }
}
