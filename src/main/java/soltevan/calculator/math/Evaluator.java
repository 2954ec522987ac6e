/*
 * The single shared holder of the current MathLibrary, which Config.updateMathLibrary replaces.
 * Expressions capture the library when they are created.
 */
package soltevan.calculator.math;

import org.apfloat.Apfloat;

import soltevan.calculator.util.Config;

/**
 * Holds the math library set up by Config.updateMathLibrary() and creates expressions.
 */
public class Evaluator {
    public static final Evaluator instance = new Evaluator();

    public MathLibrary math;

    public MathExpression newMathExpression(String expression) {
        return new MathExpression(expression, math);
    }

    // trigonometry works in the angle unit setting
    Apfloat toRadians(Apfloat angle) {
        // In degrees the angle is scaled by pi/180, so 90 becomes pi/2; fromRadians applies the
        // inverse.
        return isDegrees() ? angle.multiply(math.pi()).divide(new Apfloat(180)) : angle;
    }

    Apfloat fromRadians(Apfloat angle) {
        return isDegrees() ? angle.multiply(new Apfloat(180)).divide(math.pi()) : angle;
    }

    private boolean isDegrees() {
        return Config.instance.getAngleUnit() == 1;
    }
}
