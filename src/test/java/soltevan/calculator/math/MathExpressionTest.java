/*
 * Parses and evaluates single lines through the shared Evaluator, formats them with
 * Util.roundCalResult, and checks precedence, functions, angle units, decimal-comma separators,
 * fraction results and error messages. Each test starts from default settings through
 * UtilTest.defaults, so changes such as the angle unit or number format do not carry over to the
 * next test.
 */
package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;
import soltevan.calculator.util.UtilTest;

/**
 * The language of a calculator line: precedence, functions, separators, fractions and errors.
 */
class MathExpressionTest {
    @BeforeEach
    void defaults() throws Exception {
        new UtilTest().defaults();
    }

    private static Number evaluate(String expression, boolean fraction) {
        // parse builds the expression and evaluate(true) asks for an exact fraction where
        // possible. The result is a Number, which may be a fraction or a Num.
        return Evaluator.instance.newMathExpression(expression).parse().evaluate(fraction);
    }

    private static String calc(String expression) {
        return Util.roundCalResult(evaluate(expression, false));
    }

    private static String error(String expression) {
        // Errors are RuntimeExceptions whose message is the text the results column shows after
        // "Error: ".
        return assertThrows(RuntimeException.class, () -> calc(expression)).getMessage();
    }

    @Test
    void precedenceAndAssociativity() {
        assertEquals("14", calc("2 + 3 * 4"));
        assertEquals("3", calc("10 - 4 - 3"));
        assertEquals("2", calc("12 / 3 / 2"));
        // ^ is right-associative: 3^2 = 9 is taken first, then 2^9 = 512. -2^2 gives -(2^2) = -4,
        // so unary minus binds looser than ^.
        assertEquals("512", calc("2^3^2"));
        assertEquals("-4", calc("-2^2"));
        assertEquals("0.5", calc("2^-1"));
        assertEquals("-6", calc("2*-3"));
        assertEquals("9", calc("(1+2)*3"));
        assertEquals("-8", calc("(-2)^3"));
    }

    @Test
    void functionsAndConstants() {
        assertEquals("3", calc("log(1000)"));
        assertEquals("3", calc("log(8, 2)"));
        assertEquals("1", calc("ln(e)"));
        assertEquals("2", calc("min(4, 2, 8)"));
        assertEquals("5", calc("abs(-5)"));
        // Results are rounded to ten decimal places by default, so pi shows as 3.1415926536 and
        // cos(pi/2) rounds to 0.
        assertEquals("3.1415926536", calc("pi"));
        assertEquals("0", calc("cos(pi/2)"));
        assertEquals("45", calc("atan(1)*180/pi"));
    }

    @Test
    void anglesInDegrees() {
        // 1 selects degrees here, as sin(30) = 0.5 shows.
        Config.instance.setAngleUnit(1);
        assertEquals("0.5", calc("sin(30)"));
        assertEquals("90", calc("asin(1)"));
    }

    @Test
    void decimalCommaUsesSemicolonBetweenArguments() {
        Config.instance.setNumberFormat(2);
        // The formatter must be rebuilt after a number format change. With 2, ',' becomes the
        // decimal mark and ';' separates arguments.
        Util.updateDecimalFormatter();
        assertEquals("2", calc("max(1,5; 2)"));
        assertEquals("3", calc("1,5*2"));
    }

    @Test
    void fractionsWithSmallDenominators() {
        assertEquals("1/3", evaluate("1/3", true).toString());
        assertEquals("-3/2", evaluate("1 - 5/2", true).toString());
        // A sum of decimal inputs comes back as a Num, not a fraction, even in fraction mode,
        // while 4/2 reduces to 2.
        assertInstanceOf(Num.class, evaluate("0.1 + 0.2", true));
        assertEquals("2", evaluate("4/2", true).toString());
        assertEquals("1.4142135624", Util.roundCalResult(evaluate("sqrt(2)", true)));
    }

    @Test
    void errorsExplainTheProblem() {
        assertEquals("Division by zero", error("1/0"));
        assertEquals("Unknown function: foo", error("foo(2)"));
        assertEquals("Unknown name: x", error("x + 1"));
        assertEquals("Missing ')'", error("2*(3"));
        // Positions count from 1: '3' is the third character of "2 3".
        assertEquals("Unexpected '3' at position 3", error("2 3"));
        assertEquals("Unexpected end of expression", error("2+"));
        assertEquals("Wrong number of arguments for sqrt: 2", error("sqrt(1, 2)"));
        assertEquals("Invalid number: 1.2.3", error("1.2.3"));
    }
}
