/*
 * Checks how Util.roundCalResult turns a result into text under the scientific, base and grouping
 * settings, and which options Config.resetToDefault restores. defaults rebuilds the shared state
 * in start-up order and is public so MathExpressionTest can reuse it. apply must follow any
 * setting change so the formatter and math library pick it up.
 */
package soltevan.calculator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FunctionManager;

/**
 * The result formatting that the settings drive, and what Reset All Settings restores.
 */
public class UtilTest {
    // the settings and engine as the program sets them up at start, with every setting at its default
    @BeforeEach
    public void defaults() throws Exception {
        LicenseSMC.init();
        Config.init();
        // Clearing the stored preferences after Config.init drops whatever earlier tests saved.
        Preferences.userRoot().node("soltevan/SmartMathCalculator").clear();
        FunctionManager.init();
        apply();
    }

    private static void apply() {
        Util.updateDecimalFormatter();
        Config.instance.updateMathLibrary();
    }

    private static String calc(String expression) {
        return Util.roundCalResult(Evaluator.instance.newMathExpression(expression).parse().evaluate(false));
    }

    @Test
    void scientificFormat() {
        // With the default mode, 10^20 switches to 1E20 while a 15-digit integer stays grouped,
        // and 1.2E-12, which would round to 0 at ten places, stays scientific.
        assertEquals("1E20", calc("10^20"));
        assertEquals("123,456,789,012,345", calc("123456789012345"));
        assertEquals("1.2E-12", calc("1.2/10^12"));
        Config.instance.setShowScientific(Util.SCIENTIFIC_NEVER);
        apply();
        // With SCIENTIFIC_NEVER, all 21 digits of 10^20 are written out with grouping.
        assertEquals("100,000,000,000,000,000,000", calc("10^20"));
        Config.instance.setShowScientific(Util.SCIENTIFIC_ALWAYS);
        apply();
        assertEquals("1.5E0", calc("1.5"));
    }

    @Test
    void outputBaseAndEmptyResult() {
        Config.instance.setOutputBase(2);
        apply();
        assertEquals("1010", calc("10"));
        // A null result formats as an empty string.
        assertEquals("", Util.roundCalResult(null));
    }

    @Test
    void resetRestoresTheListedOptionsOnly() {
        Config config = Config.instance;
        config.setWidth(900);
        config.setDecimalPlaces(3);
        config.setPrecision(50);
        config.setAngleUnit(1);
        config.setFraction(true);
        config.setShowScientific(Util.SCIENTIFIC_NEVER);
        config.setNumberFormat(3);
        // Width, places, precision, angle unit, fraction and scientific mode return to 600, 10,
        // 30, 0, false and SCIENTIFIC_WHEN, while number format 3 is kept.
        config.resetToDefault();
        assertEquals(600, config.getWidth());
        assertEquals(10, config.getDecimalPlaces());
        assertEquals(30, config.getPrecision());
        assertEquals(0, config.getAngleUnit());
        assertEquals(false, config.isFraction());
        assertEquals(Util.SCIENTIFIC_WHEN, config.getShowScientific());
        assertEquals(3, config.getNumberFormat());
    }
}
