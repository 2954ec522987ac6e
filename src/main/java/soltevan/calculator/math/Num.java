/*
 * Wraps an Aprational so that MathExpression.evaluate can return either an Apfloat or a fraction
 * through the common Number type. The numeric conversions delegate to the fraction.
 */
package soltevan.calculator.math;

import org.apfloat.Aprational;

/**
 * A result that is a fraction p/q with a small denominator; prints as p/q.
 */
public class Num extends Number {
    private final Aprational value;

    public Num(Aprational value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        return value.intValue();
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    @Override
    public float floatValue() {
        return value.floatValue();
    }

    @Override
    public double doubleValue() {
        return value.doubleValue();
    }

    @Override
    public String toString() {
        return value.toString(true);
    }
}
