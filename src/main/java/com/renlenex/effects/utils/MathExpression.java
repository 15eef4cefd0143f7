/*
 * A recursive-descent parser in which eval makes a parser over the text. parseSum calls
 * parseProduct, which calls parseFactor, which goes back into parseSum for parentheses, so the
 * depth of each level sets the precedence. All the methods share one cursor, mPos, which eat and
 * the number scan advance.
 */
package com.renlenex.effects.utils;

/**
 * Evaluates arithmetic formulas such as the effects' memory estimates, e.g. "200*4+10" gives 810.
 * Supports numbers with a decimal point, + - * /, unary signs and parentheses, with the usual
 * precedence ("2+3*4" is 14, "(2+3)*4" is 20); spaces are ignored. Anything else throws
 * IllegalArgumentException naming the position.
 */
public final class MathExpression {

    private final String mText;
    private int mPos;

    private MathExpression(String text) {
        mText = text;
    }

    public static double eval(String expression) {
        MathExpression parser = new MathExpression(expression);
        double value = parser.parseSum();
        parser.skipSpaces();
        // Leftover input means the sum stopped early, e.g. "2 3" parses 2, skips the space, and
        // throws at position 2.
        if (parser.mPos < expression.length()) {
            throw parser.error();
        }
        return value;
    }

    // sum := product (('+' | '-') product)*
    private double parseSum() {
        // The loop folds left to right, so operators of equal rank associate left: "8-3-2" is
        // (8-3)-2 = 3.
        double value = parseProduct();
        while (true) {
            if (eat('+')) {
                value += parseProduct();
            } else if (eat('-')) {
                value -= parseProduct();
            } else {
                return value;
            }
        }
    }

    // product := factor (('*' | '/') factor)*
    private double parseProduct() {
        double value = parseFactor();
        while (true) {
            if (eat('*')) {
                value *= parseFactor();
            } else if (eat('/')) {
                // Double division does not throw, so "1/0" gives Infinity.
                value /= parseFactor();
            } else {
                return value;
            }
        }
    }

    // factor := ('+' | '-') factor | '(' sum ')' | number
    private double parseFactor() {
        if (eat('+')) {
            return parseFactor();
        }
        if (eat('-')) {
            return -parseFactor();
        }
        if (eat('(')) {
            double value = parseSum();
            if (!eat(')')) {
                throw error();
            }
            return value;
        }
        int start = mPos;
        // Any run of digits and dots passes this scan, so "1.2.3" is caught only by parseDouble,
        // and ".5" is accepted as 0.5.
        while (mPos < mText.length() && (Character.isDigit(mText.charAt(mPos)) || mText.charAt(mPos) == '.')) {
            mPos++;
        }
        // An empty number means an operator, a bracket or the end sits where a value belongs, e.g.
        // "" throws at 0 and "2+" throws at 2.
        if (start == mPos) {
            throw error();
        }
        try {
            return Double.parseDouble(mText.substring(start, mPos));
        } catch (NumberFormatException e) {
            // mPos goes back so the error points at where the bad number starts.
            mPos = start;
            throw error();
        }
    }

    private boolean eat(char c) {
        skipSpaces();
        if (mPos < mText.length() && mText.charAt(mPos) == c) {
            mPos++;
            return true;
        }
        return false;
    }

    /**
     * Only the space character is skipped, so a tab stops parsing with an error.
     */
    private void skipSpaces() {
        while (mPos < mText.length() && mText.charAt(mPos) == ' ') {
            mPos++;
        }
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException(String.format("bad expression \"%s\" at %d", mText, mPos));
    }
}
