/*
 * Turns a text match expression into an Expr tree. The private parse walks the characters and
 * passes '!', '&&', '||' and each bracketed group to an ExprBuilder; each group is parsed
 * recursively up to the bracket that findMatchBracket finds. Any other run of characters is cut
 * off by findExprEnd at the next operator and made into a leaf by parseSimpleInner, which uses
 * three regexes. Double quotes hide operators and brackets from both scanners. Errors thrown
 * inside become a logged null from the public parse, and blank input becomes ExprTrue.
 */
package com.garnovel.common.bpe.mock;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 语法解析器
 */
public class ExprParser {
    private static Logger log = LoggerFactory.getLogger(ExprParser.class);
    /**
     * Membership form: a key made of letters, digits, '_', '.', '$', '[' or ']', then 'in' or
     * 'not_in' with at least one space on each side, then the rest as the value.
     */
    final static Pattern reg1 = Pattern.compile("^([\\$\\[\\]a-zA-Z0-9_.]+)( +in +| +not_in +) *(.+)$");
    /**
     * Comparison form with optional spaces. '>=' and '<=' are listed before '>' and '<', so 'a>=1'
     * yields operator '>=' and value '1', not '>' and '=1'.
     */
    final static Pattern reg2 = Pattern.compile("^([\\$\\[\\]a-zA-Z0-9_.]+)( *== *| *!= *| *>= *| *<= *| *> *| *< *) *(.+)$");
    final static Pattern reg3 = Pattern.compile("^([\\$\\[\\]a-zA-Z0-9_.]+)( *=~ *| *!~ *) *(.+)$");

    public Expr parse(String s) {
        if (s == null || s.trim().isEmpty()) {
            return new ExprTrue();
        }
        // Line breaks and tabs become spaces because the regexes allow only ' ' around operators,
        // and '.+' does not match line terminators.
        String ns = s.replace("\n", " ").replace("\r", " ").replace("\t", " ");
        char[] chs = ns.toCharArray();
        try {
            return parse(chs, 0, chs.length);
        } catch (Exception e) {
            log.error("invalid matchExpr: s=" + s);
            return null;
        }
    }

    /**
     * Parses chs[s, e). Each branch leaves i on the last character it consumed, so the loop's i++
     * moves on to the next one.
     */
    private Expr parse(char[] chs, int s, int e) {
        ExprBuilder builder = new ExprBuilder();
        for (int i = s; i < e; i++) {
            char ch = chs[i];
            switch (ch) {
                case '!':
                    builder.addNot();
                    break;
                case '(':
                    int p = findMatchBracket(chs, i, e);
                    if (p < 0) {
                        throw new RuntimeException("() not match ");
                    }
                    // e is exclusive, so the closing bracket at p is left out
                    Expr expr = parse(chs, i + 1, p);
                    builder.add(expr);
                    i = p;
                    break;
                case '&':
                    if (i + 1 >= e) {
                        throw new RuntimeException("'&&' not valid");
                    }
                    ch = chs[++i];
                    if (ch != '&') {
                        throw new RuntimeException("'&&' not valid");
                    }
                    builder.addAnd();
                    break;
                case '|':
                    if (i + 1 >= e) {
                        throw new RuntimeException("'||' not valid");
                    }
                    ch = chs[++i];
                    if (ch != '|') {
                        throw new RuntimeException("'||' not valid");
                    }
                    builder.addOr();
                    break;
                default:
                    // Example 'a==1 && b==2': from i=0 the end is index 4 (the space before '&'),
                    // so 'a==1 ' is parsed and i becomes 4. The next steps read '&&', and ' b==2'
                    // then runs to the end.
                    int p2 = findExprEnd(chs, i, e);
                    if (p2 < 0) {
                        throw new RuntimeException("matchExpr not end");
                    }
                    expr = parseSimpleInner(new String(chs, i, p2 - i + 1));
                    // Null comes back for whitespace-only gaps, such as the space between ')' and
                    // '&&', and for text that matches no regex; both are dropped.
                    if (expr != null) {
                        builder.add(expr);
                    }
                    i = p2;
                    break;
            }
        }
        return builder.get();
    }

    /**
     * 找到跟 s 匹配的 ) 括号
     */
    private int findMatchBracket(char[] chs, int s, int e) {
        // Counts unquoted bracket depth and returns the ')' that brings it back to zero, or -1.
        // Example '(a==1 && (b==2))' from 0: depth 1, then 2 at index 9, 1 at 14, and zero at 15.
        int lvl = 0;
        boolean inQuota = false;
        for (int i = s; i < e; i++) {
            char ch = chs[i];
            switch (ch) {
                case '(':
                    if (!inQuota)
                        lvl++;
                    break;
                case ')':
                    if (!inQuota) {
                        lvl--;
                        if (lvl == 0) {
                            return i;
                        }
                    }
                    break;
                case '"':
                    inQuota = !inQuota;
                    break;
            }
        }
        return -1;
    }

    /**
     * 找一个子表达式的结束，s开始e结束
     */
    private int findExprEnd(char[] chs, int s, int e) {
        // Returns the index just before the first unquoted '(', ')', '&', '|' or negating '!', or
        // e-1 if there is none, so the caller's substring ends on that index inclusively.
        boolean inQuota = false;
        for (int i = s; i < e; i++) {
            char ch = chs[i];
            switch (ch) {
                case '"':
                    inQuota = !inQuota;
                    break;
                case '!':
                case ')':
                case '(':
                case '|':
                case '&':
                    if (!inQuota) {
                        if (ch == '!') {
                            if (i < e) {
                                if (chs[i + 1] != '=' && chs[i + 1] != '~') {
                                    return i - 1;
                                }
                                //	!=、!~、！（是否后面的表达式，否则是结束表达式
                            }
                        } else {
                            return i - 1;
                        }
                    }
            }
        }
        return e - 1;
    }

    /**
     * 解析A in(a,b,c), 或者a==b，或者 a=~b
     */
    private Expr parseSimpleInner(String s) {
        s = s.trim();
        if (s == null || s.isEmpty()) {
            return null;
        }
        // The forms are tried in the order membership, comparison, regex, and the first full match
        // wins.
        Matcher m = reg1.matcher(s);
        if (m.matches()) {
            String key = m.group(1).trim();
            String operator = m.group(2).trim();
            String values = m.group(3).trim();
            values = removeQuota(values);
            if (!checkOperator(operator)) {
                throw new RuntimeException("matchExpr not valid: matchExpr=" + s);
            }
            return new ExprIn(key, operator, values);
        }

        m = reg2.matcher(s);
        if (m.matches()) {
            String key = m.group(1).trim();
            String operator = m.group(2).trim();
            // Checked on the raw value before removeQuota strips the quotes, so ExprEqual still
            // learns that a double quote was written.
            boolean hasQuota = m.group(3).contains("\"");
            String values = m.group(3).trim();
            values = removeQuota(values);
            if (!checkOperator(operator)) {
                throw new RuntimeException("matchExpr not valid: matchExpr=" + s);
            }
            return new ExprEqual(key, operator, values, hasQuota);
        }
        m = reg3.matcher(s);
        if (m.matches()) {
            String key = m.group(1).trim();
            String operator = m.group(2).trim();
            String values = m.group(3).trim();
            values = removeQuota(values);
            if (!checkOperator(operator)) {
                throw new RuntimeException("matchExpr not valid: matchExpr=" + s);
            }
            return new ExprPattern(key, operator, values);
        }
        return null;
    }

    private boolean checkOperator(String operator) {
        if (operator.equals("in") || operator.equals("not_in")) {
            return true;
        }
        if (operator.equals("==") || operator.equals("!=")) {
            return true;
        }
        if (operator.equals(">=") || operator.equals("<=")) {
            return true;
        }
        if (operator.equals(">") || operator.equals("<")) {
            return true;
        }
        if (operator.equals("=~") || operator.equals("!~")) {
            return true;
        }
        return false;
    }

    /**
     * Strips one pair of surrounding double quotes. A value that opens with a quote but does not
     * close with one throws, which makes the whole expression invalid.
     */
    private String removeQuota(String s) {
        if (s.startsWith("\"")) {
            if (s.endsWith("\"")) {
                return s.substring(1, s.length() - 1);
            } else {
                throw new RuntimeException("quota string not valid, matchExpr=" + s);
            }
        }
        return s;
    }
}
