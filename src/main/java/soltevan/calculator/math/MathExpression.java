/*
 * Parses one calculator line by recursive descent into a tree of lambdas and evaluates that tree
 * on demand. Precedence runs sum, product, unary sign, power, then numbers, parentheses, function
 * calls and the constants pi and e. pos is the shared cursor, and atEnd skips white space for
 * every other step. parse must run before evaluate, which can return the result as a Num fraction
 * when one is close enough.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;
import org.apfloat.Apint;
import org.apfloat.Aprational;

/**
 * One line of the calculator: parse() reads it into a tree of terms, evaluate() computes it.
 */
public class MathExpression {
    // set by Util.updateDecimalFormatter from the number format
    public static char PARAMETER_COMMA_CHAR = ',';
    public static char DECIMAL_CHAR = '.';

    /**
     * The largest denominator evaluate accepts for a fraction result.
     */
    private static final Apint MAX_DENOMINATOR = new Apint(1_000_000);

    private interface Term {
        Apfloat value();
    }

    private final String text;
    private final MathLibrary math;
    private int pos;
    private Term root;

    MathExpression(String text, MathLibrary math) {
        this.text = text;
        this.math = math;
    }

    public MathExpression parse() {
        pos = 0;
        root = sum();
        if (!atEnd()) {
            throw unexpected();
        }
        return this;
    }

    /**
     * @param fraction return a result that is a fraction p/q with a small denominator as a Num
     */
    public Number evaluate(boolean fraction) {
        Apfloat result = root.value();
        if (fraction && !result.isInteger()) {
            // The tolerance is relative and three digits looser than the result's precision: at 30
            // digits it is 1e-27.
            Apfloat tolerance = new Apfloat("1e-" + (result.precision() - 3));
            for (Aprational c : ApfloatMath.convergents(result, 30)) {
                if (c.denominator().compareTo(MAX_DENOMINATOR) > 0) {
                    break;
                }
                Apfloat scaled = result.multiply(c.denominator());
                // Accepts the first convergent p/q with abs(result*q - p) <= abs(result*q) *
                // tolerance. For 0.3333… at 30 digits, the convergent 1/3 leaves about 1e-30,
                // which passes, so a Num for 1/3 is returned.
                if (ApfloatMath.abs(scaled.subtract(c.numerator())).compareTo(ApfloatMath.abs(scaled).multiply(tolerance)) <= 0) {
                    return new Num(c);
                }
            }
        }
        return result;
    }

    private Term sum() {
        Term left = product();
        while (true) {
            // The current tree is copied into l because the lambda needs a variable that does not
            // change. The loop makes chains left-associative, so 8-2-1 is 5.
            Term l = left;
            if (eat('+')) {
                Term r = product();
                left = () -> l.value().add(r.value());
            } else if (eat('-')) {
                Term r = product();
                left = () -> l.value().subtract(r.value());
            } else {
                return left;
            }
        }
    }

    private Term product() {
        Term left = unary();
        while (true) {
            Term l = left;
            if (eat('*')) {
                Term r = unary();
                left = () -> l.value().multiply(r.value());
            } else if (eat('/')) {
                Term r = unary();
                left = () -> l.value().divide(r.value());
            } else {
                return left;
            }
        }
    }

    private Term unary() {
        if (eat('-')) {
            Term t = unary();
            return () -> t.value().negate();
        }
        // A leading plus is skipped without building a term.
        return eat('+') ? unary() : power();
    }

    // power binds tighter than unary minus on its left and groups right to left
    private Term power() {
        Term base = primary();
        if (eat('^')) {
            // The exponent is parsed by unary, which can reach power again, so 2^3^2 is 2^9 = 512
            // and 2^-1 is allowed, while -2^2 is -4.
            Term exponent = unary();
            return () -> math.pow(base.value(), exponent.value());
        }
        return base;
    }

    private Term primary() {
        if (eat('(')) {
            Term t = sum();
            expect(')');
            return t;
        }
        int start = pos;
        if (atEnd()) {
            throw unexpected();
        }
        char c = text.charAt(pos);
        if (Character.isDigit(c) || c == DECIMAL_CHAR) {
            // All digits and decimal characters are taken at once, so 1.2.3 becomes one token that
            // BigDecimal rejects as an invalid number.
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == DECIMAL_CHAR)) {
                pos++;
            }
            String number = text.substring(start, pos);
            try {
                // With DECIMAL_CHAR set to ',', the text 1,5 becomes 1.5 before parsing.
                Apfloat value = (Apfloat) math.createNumber(new BigDecimal(number.replace(DECIMAL_CHAR, '.')));
                return () -> value;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid number: " + number);
            }
        }
        if (!Character.isLetter(c)) {
            throw unexpected();
        }
        while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos))) {
            pos++;
        }
        String name = text.substring(start, pos);
        if (eat('(')) {
            List<Term> args = new ArrayList<>();
            do {
                args.add(sum());
            } while (eat(PARAMETER_COMMA_CHAR));
            expect(')');
            // Arguments are evaluated when the call runs, and the name is looked up only then, so
            // an unknown function fails at evaluate rather than at parse.
            return () -> FunctionManager.call(name, args.stream().map(Term::value).toArray(Apfloat[]::new));
        }
        return switch (name) {
            case "pi" -> math::pi;
            case "e" -> math::e;
            default -> throw new IllegalArgumentException("Unknown name: " + name);
        };
    }

    // skips white space, then reports whether the text ends here
    private boolean atEnd() {
        // Skipping white space here means every eat, expect and error message sees the next
        // visible character.
        while (pos < text.length() && (Character.isWhitespace(text.charAt(pos)) || Character.isSpaceChar(text.charAt(pos)))) {
            pos++;
        }
        return pos >= text.length();
    }

    private boolean eat(char c) {
        if (!atEnd() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!eat(c)) {
            throw atEnd() ? new IllegalArgumentException("Missing '" + c + "'") : unexpected();
        }
    }

    private IllegalArgumentException unexpected() {
        // Positions in messages are 1-based: in "2 )" the ')' is reported at position 3.
        return atEnd() ? new IllegalArgumentException("Unexpected end of expression")
                : new IllegalArgumentException("Unexpected '" + text.charAt(pos) + "' at position " + (pos + 1));
    }
}
