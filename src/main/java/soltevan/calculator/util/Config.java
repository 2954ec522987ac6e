/*
 * Wraps one Preferences node under the user root. Every getter reads a key with a fixed default,
 * and every setter stores the value's String form through set, which flushes at once. instance is
 * null until init runs. updateMathLibrary pushes the precision into the shared Evaluator, and
 * resetToDefault removes a fixed key list so those getters fall back to their defaults.
 */
package soltevan.calculator.util;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLibrary;

/**
 * User settings, stored with java.util.prefs.
 */
public class Config
{
    public static final int THEME_CLASSIC = 0;
    public static final int THEME_LIGHT = 1;
    public static final int THEME_DARK = 2;

    public static Config instance;

    private final Preferences prefs = Preferences.userRoot().node("soltevan/SmartMathCalculator");

    public static void init()
    {
        instance = new Config();
    }

    private void set(String key, Object value)
    {
        // Values are stored as text and parsed back by the typed getters; for example,
        // setWidth(812.5) stores "812.5" for getDouble. Text that does not parse makes the getter
        // return its default.
        prefs.put(key, String.valueOf(value));
        // Flushing after each write persists the change immediately; a failure is only logged and
        // the setter returns normally.
        flush();
    }

    private void flush()
    {
        try
        {
            prefs.flush();
        }
        catch(BackingStoreException e)
        {
            Log.exception(e);
        }
    }

    // restores the options listed by Util.resetAllSettingsFx
    public void resetToDefault()
    {
        // Theme, number format, grouping, output base, always-on-top and the Fix and Limit flags
        // are not in this list and keep their stored values.
        for(String key : new String[] {"width", "height", "angleUnit", "fraction", "precision", "decimalPlaces", "showScientific"})
            prefs.remove(key);
        flush();
    }

    public void updateMathLibrary()
    {
        // Precision is read once here, so a later setPrecision has no effect until this is called
        // again, as settingsChangedFx does.
        Evaluator.instance.math = new MathLibrary(getPrecision());
    }

    public double getWidth()
    {
        // The window size defaults to 600 by 700 when nothing is stored.
        return prefs.getDouble("width", 600);
    }

    public void setWidth(double width)
    {
        set("width", width);
    }

    public double getHeight()
    {
        return prefs.getDouble("height", 700);
    }

    public void setHeight(double height)
    {
        set("height", height);
    }

    public boolean isAlwaysOnTop()
    {
        return prefs.getBoolean("alwaysOnTop", false);
    }

    public void setAlwaysOnTop(boolean alwaysOnTop)
    {
        set("alwaysOnTop", alwaysOnTop);
    }

    public boolean isLastRunSuccessful()
    {
        return prefs.getBoolean("lastRunSuccessful", false);
    }

    public void setLastRunSuccessful(boolean successful)
    {
        set("lastRunSuccessful", successful);
    }

    public float getTrialVersion()
    {
        return prefs.getFloat("trialVersion", 0);
    }

    public void setTrialVersion(float version)
    {
        set("trialVersion", version);
    }

    // 0: 1,234.5  1: 1 234.5  2: 1 234,5  3: 1.234,5
    public int getNumberFormat()
    {
        return prefs.getInt("numberFormat", 0);
    }

    public void setNumberFormat(int format)
    {
        set("numberFormat", format);
    }

    // digit grouping
    public boolean isComma()
    {
        return prefs.getBoolean("comma", true);
    }

    public void setComma(boolean comma)
    {
        set("comma", comma);
    }

    public int getDecimalPlaces()
    {
        return prefs.getInt("decimalPlaces", 10);
    }

    public void setDecimalPlaces(int places)
    {
        set("decimalPlaces", places);
    }

    public boolean isFixDecimalPlaces()
    {
        return prefs.getBoolean("fixDecimalPlaces", false);
    }

    public void setFixDecimalPlaces(boolean fix)
    {
        set("fixDecimalPlaces", fix);
    }

    public boolean isLimitDecimalPlaces()
    {
        return prefs.getBoolean("limitDecimalPlaces", true);
    }

    public void setLimitDecimalPlaces(boolean limit)
    {
        set("limitDecimalPlaces", limit);
    }

    // numbers are typed in decimal
    public int getInputBase()
    {
        return 10;
    }

    public int getOutputBase()
    {
        return prefs.getInt("outputBase", 10);
    }

    public void setOutputBase(int base)
    {
        set("outputBase", base);
    }

    public int getShowScientific()
    {
        return prefs.getInt("showScientific", Util.SCIENTIFIC_WHEN);
    }

    public void setShowScientific(int showScientific)
    {
        set("showScientific", showScientific);
    }

    // exponent from which "When large" shows scientific output
    public int getScientificMaxE()
    {
        return 15;
    }

    public int getPrecision()
    {
        // The default of 30 significant digits is above the minimum of 4 that precisionAction
        // accepts.
        return prefs.getInt("precision", 30);
    }

    public void setPrecision(int precision)
    {
        set("precision", precision);
    }

    // 0: radians, 1: degrees
    public int getAngleUnit()
    {
        // Evaluator treats 1 as degrees and any other value as radians.
        return prefs.getInt("angleUnit", 0);
    }

    public void setAngleUnit(int angleUnit)
    {
        set("angleUnit", angleUnit);
    }

    public boolean isFraction()
    {
        return prefs.getBoolean("fraction", false);
    }

    public void setFraction(boolean fraction)
    {
        set("fraction", fraction);
    }

    public int getTheme()
    {
        // Defaults to THEME_LIGHT; isThemeClassic, isThemeLight and isThemeDark compare the stored
        // value with the constants above.
        return prefs.getInt("theme", THEME_LIGHT);
    }

    public void setTheme(int theme)
    {
        set("theme", theme);
    }

    public boolean isThemeClassic()
    {
        return getTheme() == THEME_CLASSIC;
    }

    public boolean isThemeLight()
    {
        return getTheme() == THEME_LIGHT;
    }

    public boolean isThemeDark()
    {
        return getTheme() == THEME_DARK;
    }
}
