package com.renlenex.effects.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class MathExpressionTest {

    @Test
    public void precedenceParenthesesSignsAndErrors() {
        assertEquals(810, MathExpression.eval("200*4+10"), 0);
        assertEquals(14, MathExpression.eval("2 + 3 * 4"), 0);
        assertEquals(20, MathExpression.eval("(2+3)*4"), 0);
        assertEquals(1, MathExpression.eval("8-4-3"), 0);
        assertEquals(2, MathExpression.eval("8/2/2"), 0);
        assertEquals(6, MathExpression.eval("-2*-3"), 0);
        assertEquals(1.75, MathExpression.eval("3.5/2"), 0);
        for (String bad : new String[]{"2+*3", "(1+2", "1+2)", "s*4", ""}) {
            try {
                MathExpression.eval(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
