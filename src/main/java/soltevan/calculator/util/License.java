/*
 * Static helpers for the product name, the support address and operating-system checks based on
 * the os.name property and the SNAP environment variable.
 */
package soltevan.calculator.util;

import java.util.Locale;

/**
 * The product's identity (filled in by LicenseSMC) and the platform it runs on.
 */
public class License
{
    /**
     * Lower-casing with Locale.ROOT keeps the startsWith checks independent of the user's locale,
     * and a missing property makes all three checks false.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static String NEW_URL = "";
    public static String SUPPORT_EMAIL = "";
    protected static String productName = "";

    public static String productName()
    {
        return productName;
    }

    public static boolean isWinOS()
    {
        return OS.startsWith("windows");
    }

    public static boolean isMacOS()
    {
        return OS.startsWith("mac");
    }

    public static boolean isLinuxOS()
    {
        return OS.startsWith("linux");
    }

    public static boolean isSnap()
    {
        return System.getenv("SNAP") != null;
    }
}
