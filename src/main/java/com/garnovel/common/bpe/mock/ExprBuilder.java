package com.garnovel.common.bpe.mock;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines the pieces ExprParser reads, left to right, into one Expr. '!' applies to the next
 * operand, '&&' binds tighter than '||': "a || b && !c" is a || (b && !c). Each '!' toggles, so
 * "!!a" is a. A misplaced operator or a missing operand throws, which ExprParser reports as an
 * invalid expression.
 */
class ExprBuilder {
    /**
     * The finished '&&' groups, joined by '||'.
     */
    private final List<Expr> orList = new ArrayList<>();
    /**
     * The operands of the '&&' group being read.
     */
    private List<Expr> andList = new ArrayList<>();
    private boolean not = false;
    /**
     * True at the start and after an operator, when an operand (or '!') must come next.
     */
    private boolean needOperand = true;

    ExprBuilder() {
    }

    void add(Expr expr) {
        if (!needOperand) {
            throw new RuntimeException("operator missing before operand");
        }
        andList.add(not ? new ExprNot(expr) : expr);
        not = false;
        needOperand = false;
    }

    void addNot() {
        if (!needOperand) {
            throw new RuntimeException("'!' must come before an operand");
        }
        not = !not;
    }

    void addAnd() {
        if (needOperand) {
            throw new RuntimeException("'&&' must follow an operand");
        }
        needOperand = true;
    }

    void addOr() {
        if (needOperand) {
            throw new RuntimeException("'||' must follow an operand");
        }
        orList.add(and(andList));
        andList = new ArrayList<>();
        needOperand = true;
    }

    Expr get() {
        if (needOperand) {
            throw new RuntimeException("operand missing");
        }
        if (orList.isEmpty()) {
            return and(andList);
        }
        ExprOr or = new ExprOr();
        or.list.addAll(orList);
        or.list.add(and(andList));
        return or;
    }

    private static Expr and(List<Expr> list) {
        if (list.size() == 1) {
            return list.get(0);
        }
        ExprAnd and = new ExprAnd();
        and.list.addAll(list);
        return and;
    }
}
