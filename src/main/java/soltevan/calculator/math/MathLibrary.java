/*
 * Creates numbers and constants at the precision fixed when the library is built, so a new
 * precision needs a new instance from Config.updateMathLibrary.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;

import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;

/**
 * apfloat arithmetic at the precision setting (significant digits).
 */
public class MathLibrary {
    private final long precision;

    public MathLibrary(long precision) {
        this.precision = precision;
    }

    public Number createNumber(BigDecimal value) {
        return new Apfloat(value, precision);
    }

    public Apfloat pi() {
        return ApfloatMath.pi(precision);
    }

    public Apfloat e() {
        return ApfloatMath.exp(new Apfloat(1, precision));
    }

    // integer powers are exact and allow a negative base
    public Apfloat pow(Apfloat x, Apfloat y) {
        // An integer exponent too large for a long makes longValueExact throw, and the line shows
        // that error.
        return y.isInteger() ? ApfloatMath.pow(x, y.longValueExact()) : ApfloatMath.pow(x, y);
    }

    public Number toRadix(Number num, int radix) {
        return ((Apfloat) num).toRadix(radix);
    }

    public String toString(Number num) {
        return ((Apfloat) num).toString(true);
    }
}
