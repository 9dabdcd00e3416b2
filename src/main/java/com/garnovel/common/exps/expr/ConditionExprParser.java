package com.garnovel.common.exps.expr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 条件表达式解析器
 *
 * Same grammar as bpe/mock/ExprParser, read by recursive descent:
 * <pre>
 *   or      := and ( "||" and )*
 *   and     := unary ( "&&" unary )*          ("&&" binds tighter than "||")
 *   unary   := "!" unary | "(" or ")" | compare
 *   compare := key ( "==" | "!=" | ">=" | "<=" | ">" | "<" ) value
 *            | key ( "in" | "not_in" | "not in" ) list
 *            | key ( "=~" | "!~" ) regex
 * </pre>
 * A key is letters, digits, '_', '.', '$' and brackets. A value is "quoted" or bare; a bare value
 * runs to the next unquoted '(', ')', '&', '|' or a '!' that does not start "!=" or "!~", and is
 * trimmed. A list is "(a,b)", "a,b" or "\"a,b\"". A regex is "quoted", /slashed/ or bare.
 */
public class ConditionExprParser {
    private static Logger log = LoggerFactory.getLogger(ConditionExprParser.class);

    public ConditionExprParser() {
    }

    /**
     * Blank input gives an expression that is always true, as ExprTrue does for bpe. Any syntax
     * error, or a regex that does not compile, is logged and gives null.
     */
    public ConditionExpr parse(String s) {
        if (s == null || s.trim().isEmpty()) {
            return new ConditionExprAnd();
        }
        // Line breaks and tabs are read as spaces, so bare values never hold them.
        String ns = s.replace("\n", " ").replace("\r", " ").replace("\t", " ");
        try {
            Scanner sc = new Scanner(ns.toCharArray());
            ConditionExpr expr = sc.parseOr();
            sc.skipSpaces();
            if (!sc.atEnd()) {
                throw sc.error("unexpected '" + sc.cur() + "'");
            }
            return expr;
        } catch (Exception e) {
            log.error("invalid condition: s=" + s + ", error=" + e.getMessage());
            return null;
        }
    }

    /**
     * Holds the position, so one parser can be used from several threads.
     */
    private static class Scanner {
        char[] chs;
        int pos = 0;

        Scanner(char[] chs) {
            this.chs = chs;
        }

        ConditionExpr parseOr() {
            ConditionExpr first = parseAnd();
            skipSpaces();
            if (!startsWith("||")) {
                return first;
            }
            ConditionExprOr or = new ConditionExprOr();
            or.list.add(first);
            while (startsWith("||")) {
                pos += 2;
                or.list.add(parseAnd());
                skipSpaces();
            }
            return or;
        }

        ConditionExpr parseAnd() {
            ConditionExpr first = parseUnary();
            skipSpaces();
            if (!startsWith("&&")) {
                return first;
            }
            ConditionExprAnd and = new ConditionExprAnd();
            and.list.add(first);
            while (startsWith("&&")) {
                pos += 2;
                and.list.add(parseUnary());
                skipSpaces();
            }
            return and;
        }

        ConditionExpr parseUnary() {
            skipSpaces();
            if (atEnd()) {
                throw error("expression expected");
            }
            char ch = cur();
            if (ch == '!') {
                pos++;
                return new ConditionExprNot(parseUnary());
            }
            if (ch == '(') {
                pos++;
                ConditionExpr expr = parseOr();
                skipSpaces();
                if (atEnd() || cur() != ')') {
                    throw error("')' expected");
                }
                pos++;
                return expr;
            }
            return parseCompare();
        }

        ConditionExpr parseCompare() {
            int start = pos;
            while (!atEnd() && isKeyChar(cur())) {
                pos++;
            }
            if (pos == start) {
                throw error("key expected");
            }
            String key = new String(chs, start, pos - start);
            skipSpaces();
            String operator = parseOperator();
            skipSpaces();
            switch (operator) {
                case "in":
                case "not_in":
                    return new ConditionExprIn(key, operator, parseList());
                case "=~":
                case "!~":
                    return new ConditionExprPattern(key, operator, parseRegex());
                default:
                    return new ConditionExprEqual(key, operator, parseValue());
            }
        }

        String parseOperator() {
            // Two-character operators first, so ">=" is not read as '>' followed by "=...".
            String[] ops = {"==", "!=", ">=", "<=", "=~", "!~"};
            for (String op : ops) {
                if (startsWith(op)) {
                    pos += 2;
                    return op;
                }
            }
            if (!atEnd() && (cur() == '>' || cur() == '<')) {
                return String.valueOf(chs[pos++]);
            }
            if (startsWithWord("not_in")) {
                pos += 6;
                return "not_in";
            }
            if (startsWithWord("not")) {
                int save = pos;
                pos += 3;
                skipSpaces();
                if (startsWithWord("in")) {
                    pos += 2;
                    return "not_in";
                }
                pos = save;
            }
            if (startsWithWord("in")) {
                pos += 2;
                return "in";
            }
            throw error("operator expected");
        }

        String parseValue() {
            if (!atEnd() && cur() == '"') {
                return readQuoted();
            }
            String v = readBare();
            if (v.isEmpty()) {
                throw error("value expected");
            }
            return v;
        }

        /**
         * Items are joined with ',' for ConditionExprIn, each with its own quotes removed, so
         * ("a", "b") and a,b give the same set.
         */
        String parseList() {
            String content;
            if (!atEnd() && cur() == '(') {
                int p = findClose(pos + 1, ')');
                content = new String(chs, pos + 1, p - pos - 1);
                pos = p + 1;
            } else if (!atEnd() && cur() == '"') {
                content = readQuoted();
            } else {
                content = readBare();
                if (content.isEmpty()) {
                    throw error("value list expected");
                }
            }
            StringBuilder b = new StringBuilder();
            for (String item : content.split(",")) {
                item = item.trim();
                if (item.length() >= 2 && item.startsWith("\"") && item.endsWith("\"")) {
                    item = item.substring(1, item.length() - 1);
                }
                if (b.length() > 0) {
                    b.append(",");
                }
                b.append(item);
            }
            return b.toString();
        }

        /**
         * A /slashed/ regex ends at the next '/' not preceded by a backslash; the backslash is kept
         * ("\/" matches '/' in a Java regex).
         */
        String parseRegex() {
            if (!atEnd() && cur() == '/') {
                int p = pos + 1;
                while (p < chs.length && !(chs[p] == '/' && chs[p - 1] != '\\')) {
                    p++;
                }
                if (p >= chs.length) {
                    throw error("'/' not closed");
                }
                String v = new String(chs, pos + 1, p - pos - 1);
                pos = p + 1;
                return v;
            }
            return parseValue();
        }

        String readQuoted() {
            int p = findClose(pos + 1, '"');
            String v = new String(chs, pos + 1, p - pos - 1);
            pos = p + 1;
            return v;
        }

        /**
         * Reads up to the end of a comparison, as findExprEnd in bpe/mock/ExprParser: quotes
         * toggle and protect the delimiters between them.
         */
        String readBare() {
            int start = pos;
            boolean inQuota = false;
            loop:
            while (!atEnd()) {
                char ch = cur();
                if (ch == '"') {
                    inQuota = !inQuota;
                } else if (!inQuota) {
                    switch (ch) {
                        case '(':
                        case ')':
                        case '&':
                        case '|':
                            break loop;
                        case '!':
                            if (pos + 1 >= chs.length || (chs[pos + 1] != '=' && chs[pos + 1] != '~')) {
                                break loop;
                            }
                            break;
                        default:
                            break;
                    }
                }
                pos++;
            }
            if (inQuota) {
                throw error("quota string not closed");
            }
            return new String(chs, start, pos - start).trim();
        }

        /**
         * Index of the first close char from p on; a ')' inside double quotes does not count.
         */
        int findClose(int p, char close) {
            boolean inQuota = false;
            for (int i = p; i < chs.length; i++) {
                char ch = chs[i];
                if (ch == close && (close == '"' || !inQuota)) {
                    return i;
                }
                if (ch == '"') {
                    inQuota = !inQuota;
                }
            }
            throw error("'" + close + "' not closed");
        }

        boolean isKeyChar(char ch) {
            return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == '_' || ch == '.' || ch == '$' || ch == '[' || ch == ']';
        }

        boolean startsWith(String s) {
            if (pos + s.length() > chs.length) {
                return false;
            }
            for (int i = 0; i < s.length(); i++) {
                if (chs[pos + i] != s.charAt(i)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Like startsWith, but the word must not run on into a key char: "in" matches "in (" and
         * "in\"", not "index".
         */
        boolean startsWithWord(String s) {
            if (!startsWith(s)) {
                return false;
            }
            int p = pos + s.length();
            return p >= chs.length || !isKeyChar(chs[p]);
        }

        void skipSpaces() {
            while (!atEnd() && chs[pos] == ' ') {
                pos++;
            }
        }

        boolean atEnd() {
            return pos >= chs.length;
        }

        char cur() {
            return chs[pos];
        }

        RuntimeException error(String msg) {
            return new RuntimeException(msg + " at " + pos);
        }
    }
}
