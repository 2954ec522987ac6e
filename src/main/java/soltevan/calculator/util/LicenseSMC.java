/*
 * Fills the identity fields inherited from License; the tests call init before anything that reads
 * them, such as sending the log.
 */
package soltevan.calculator.util;

/**
 * Fills in the identity of Smart Math Calculator.
 */
public class LicenseSMC extends License
{
    public static void init()
    {
        productName = "Smart Math Calculator";
        NEW_URL = "https://soltevan.com/smart-math-calculator/new.html";
        SUPPORT_EMAIL = "support@soltevan.com";
    }
}
