/*
 * Static helpers for the calculator: number parsing and formatting driven by Config, JavaFX alerts
 * and styling, a cached per-OS data directory, object serialization, and a delayed loading dialog
 * that can be cancelled. One strict DecimalFormat (formatter) and its scientific twin (formatterE)
 * are shared, so updateDecimalFormatter must run after number-format settings change so that both
 * formatters and MathExpression's separator characters stay in step. Error reporting goes
 * reportError, then Platform.runLater, then reportErrorAndWaitFx, which also closes any loading
 * dialog. The loading dialog is driven by volatile flags shared between a timer thread and the FX
 * thread: showCancelDialog before a load, closeCancelDialog after it.
 */
package soltevan.calculator.util;

import static javafx.scene.control.ButtonType.CANCEL;
import static javafx.scene.control.ButtonType.NO;
import static javafx.scene.control.ButtonType.OK;
import static javafx.scene.control.ButtonType.YES;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Pane;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.StringConverter;

import jfxtras.styles.jmetro.JMetro;
import jfxtras.styles.jmetro.Style;

import org.apfloat.Apcomplex;
import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;
import org.apfloat.ApfloatRuntimeException;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.ErrorLogDialog;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.Num;

/**
 * static util methods
 */
public class Util
{
    /**
     * Read once at class load; any value of the "debug" property other than a case-insensitive
     * "true" gives false.
     */
    public static final boolean DEBUG = Boolean.parseBoolean(System.getProperty("debug", "false"));
    /**
     * Compared with Config.getShowScientific() in roundCalResult: NEVER keeps plain notation,
     * ALWAYS uses formatterE, and WHEN decides for each number from its exponent.
     */
    public static final int SCIENTIFIC_NEVER = 1;
    public static final int SCIENTIFIC_ALWAYS = 2;
    public static final int SCIENTIFIC_WHEN = 3;

    // APPSTORE version
    public static boolean APPSTORE = false;

    /**
     * Built lazily on the FX thread the first time the loading dialog is due, then reused for
     * every later load.
     */
    private static volatile Alert loadingAlert;
    /**
     * Filled on the first getAppDataDir call and never reset, so the directory is worked out once
     * per run.
     */
    private static String appDataDir = null;
    /**
     * Set by showCancelDialog and cleared by closeCancelDialog; it is checked after the 500 ms
     * delay and again on the FX thread, so a load that ends inside the delay never shows the
     * dialog.
     */
    private static volatile boolean isLoading = false;
    /**
     * Set just before the loading dialog closes the stream passed to showCancelDialog;
     * isCancelDialogStreamClosed reads it and clears it.
     */
    private static volatile boolean cancelDialogStreamClosed = false;

    /**
     * Its symbols and fraction limits are overwritten by updateDecimalFormatter; roundCalResult
     * reads the exponent from its output in SCIENTIFIC_WHEN mode.
     */
    private static final DecimalFormat formatterE = new DecimalFormat("0.#E0");
    /**
     * Strict parser: it returns null instead of throwing, rejects badly placed grouping separators
     * and rejects trailing text; the static block's setParseBigDecimal makes successful results
     * BigDecimal, which createNumberBig casts to.
     */
    private static final DecimalFormat formatter = new DecimalFormat()
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Number parse(String text, ParsePosition pos)
        {
            // Accepts a lowercase exponent and drops an explicit plus sign, so "1.5e+3" becomes
            // "1.5E3"; later index checks refer to this rewritten text.
            text = text.toUpperCase();
            if(text.contains("E+"))
                text = text.replaceAll("E\\+", "E");
            // The grouping layout is checked before the base parse, so a string like "1,23" is
            // refused whatever DecimalFormat itself would do with it.
            if(!isGroupingValid(text))
                return null;

            Number value;
            try
            {
                // Advances pos to the first character it could not use; that index is compared
                // with the full length just below.
                value = super.parse(text, pos);
            }
            catch(NumberFormatException | ArithmeticException e)
            {
                return null;
            }

            // should parse whole string
            if(pos.getIndex() != text.length())
                return null;

            // Reached only when the whole rewritten text was consumed; "12abc" would stop at index
            // 2 of 5 and give null above.
            return value;
        }

        // Rejects a separator with no digit before it, size+1 digits just before a separator, or a
        // separator not followed by exactly size digits; with size 3 and ',', "1,234,567" and
        // "12345" pass, while ",123", "1234,567" and "1,2345" fail; with grouping off every text
        // passes.
        private boolean isGroupingValid(final String text)
        {
            // Quoted because format 3 uses '.' as the grouping separator, which would otherwise
            // match any character in the regex.
            String g = Pattern.quote(String.valueOf(getDecimalFormatSymbols().getGroupingSeparator()));
            int size = getGroupingSize();

            return !isGroupingUsed() ||
                !Pattern.compile("(?<!\\d)" + g + "|\\d{" + (size + 1) + "}" + g + "|" + g + "(?!\\d{" + size + "}(?!\\d))").
                    matcher(text).find();
        }
    };

    /**
     * Must run before any parse so that formatter returns BigDecimal; APPSTORE is true when
     * java.home (Windows) or user.home (macOS) contains the product name with spaces removed, and
     * stays false on other systems.
     */
    static
    {
        formatter.setParseBigDecimal(true);

        String productWithoutSpace = License.productName().replaceAll(" ", "");
        if(License.isWinOS())
            APPSTORE = System.getProperty("java.home").contains(productWithoutSpace);
        else if(License.isMacOS())
            APPSTORE = System.getProperty("user.home").contains(productWithoutSpace);
    }

    /**
     * toString formats with the shared formatter; fromString treats blank text as 0.0, tries a
     * strict number first and then a math expression, and if both fail it logs, queues an error
     * alert, cancels the edit and returns the current value so the spinner keeps it.
     */
    private static StringConverter<Double> createConverter(Spinner<Double> spinner)
    {
        return new StringConverter<>()
        {
            @Override
            public String toString(Double object)
            {
                if(object == null)
                    return "";
                return getFormatter().format(object);
            }

            @Override
            public Double fromString(String string) {
                if(string.trim().isEmpty())
                    return 0.0;

                try
                {
                    // With format 0 and grouping on, "1,234.5" gives 1234.5 here, while "2*3"
                    // throws and is then evaluated as an expression to 6.0.
                    return createNumberBig(string).doubleValue();
                }
                catch(Exception e)
                {
                    try
                    {
                        // try as math expression
                        MathExpression exp = Evaluator.instance.newMathExpression(string);
                        Number val = exp.parse().evaluate(false);
                        return val.doubleValue();
                    }
                    catch(Exception e2)
                    {
                        // fail
                        Log.exception(e2);
                        Util.reportError("'" + string.trim() + "' is not a valid number!");
                        spinner.cancelEdit();
                        // Returning the existing value rather than throwing leaves the spinner
                        // unchanged after bad input.
                        return spinner.getValue();
                    }
                }
            }
        };
    }

    /**
     * Gives both formatters the same symbols and digit limits, so plain and scientific output
     * agree, then updates the separators used when parsing expressions.
     */
    public static void updateDecimalFormatter()
    {
        DecimalFormatSymbols symbols = getDecimalFormatSymbols();
        formatter.setDecimalFormatSymbols(symbols);
        formatterE.setDecimalFormatSymbols(symbols);

        Util.updateDecimalFormatter(formatter);
        Util.updateDecimalFormatter(formatterE);

        // for function parsing
        MathExpression.PARAMETER_COMMA_CHAR = symbols.getDecimalSeparator() == ',' ? ';' : ',';
        // With ',' as the decimal separator (formats 2 and 3), function arguments are split by ';'
        // just above, so "f(1,5;2)" stays unambiguous; otherwise ',' separates arguments.
        MathExpression.DECIMAL_CHAR = symbols.getDecimalSeparator();
    }

    /**
     * Starts from the default locale's symbols, keeping its other symbols, and overrides only the
     * two separators: 0 gives '.' and ',', 1 gives '.' and a no-break space, 2 gives ',' and a
     * no-break space, 3 gives ',' and '.'. Any other value keeps the locale's own separators.
     */
    private static DecimalFormatSymbols getDecimalFormatSymbols()
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());

        switch(Config.instance.getNumberFormat())
        {
            case 0:
                symbols.setDecimalSeparator('.');
                symbols.setGroupingSeparator(',');
                break;
            case 1:
                symbols.setDecimalSeparator('.');
                symbols.setGroupingSeparator('\u00A0'); //(char)160
                break;
            case 2:
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator('\u00A0'); //(char)160
                break;
            case 3:
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator('.');
                break;
        }
        return symbols;
    }

    /**
     * With 2 decimal places, a fixed setting pads 1.5 to "1.50", and a limit rounds 3.14159 to
     * "3.14" using DecimalFormat's default HALF_EVEN; without a limit, fraction digits are capped
     * only at Integer.MAX_VALUE.
     */
    private static void updateDecimalFormatter(DecimalFormat format)
    {
        format.setGroupingUsed(Config.instance.isComma());

        int decimalPlaces = Config.instance.getDecimalPlaces();
        format.setMinimumFractionDigits(Config.instance.isFixDecimalPlaces() ? decimalPlaces : 0);
        format.setMaximumFractionDigits(Config.instance.isLimitDecimalPlaces() ? decimalPlaces : Integer.MAX_VALUE);
    }

    // take a calculator result and format it per settings
    public static String roundCalResult(Number num)
    {
        // null gives an empty string, and Num and Float values skip every setting and use their
        // own toString; all other numbers continue below.
        switch(num)
        {
            case null:
                return "";
            case Num n:
                return num.toString();
            case Float f:
                return num.toString();
            default:
                break;
        }

        // When the input and output bases differ, the value is converted and uppercased, and no
        // decimal-place or scientific setting is applied.
        if(Config.instance.getInputBase() != Config.instance.getOutputBase())
        {
            // check base
            num = Evaluator.instance.math.toRadix(num, Config.instance.getOutputBase());
            return Evaluator.instance.math.toString(num).toUpperCase();
        }

        int decimalPlaces = Config.instance.getDecimalPlaces();

        // Apfloat's scale is a long; values whose scale is outside the int range stay Apfloat here
        // instead of going through BigDecimal below.
        if(num instanceof Apfloat && (((Apfloat)num).scale() > Integer.MAX_VALUE || ((Apfloat)num).scale() < Integer.MIN_VALUE))
        {
            // only round large/small numbers here
            // scale has more digits after comma (negative) than decimalPlaces
            if(Config.instance.isLimitDecimalPlaces())
            {
                // Precision scale + decimalPlaces keeps decimalPlaces digits after the point; the
                // guard skips rounding when scale is at or below -decimalPlaces, where that
                // precision would not be positive.
                var scale = ((Apfloat) num).scale();
                if(scale > -decimalPlaces)
                    num = ApfloatMath.roundToPrecision((Apfloat) num, scale + decimalPlaces, RoundingMode.HALF_UP);
                // double check: result is not zero
                if(Apcomplex.ZERO.compareTo((Apfloat)num) == 0)
                    return num.toString();
            }

            if(Config.instance.getShowScientific() == SCIENTIFIC_NEVER)
            {
                try
                {
                    // toString(true) asks Apfloat for its pretty, non-exponential form; if that
                    // throws, the default string is returned.
                    return ((Apfloat) num).toString(true);
                }
                catch(ApfloatRuntimeException e)
                {
                    // fall back to default format
                    return num.toString();
                }
            }

            return num.toString();
        }

        if(num instanceof Apfloat)
        {
            // Other Apfloats are moved to BigDecimal through their string form so that
            // DecimalFormat can apply the configured symbols and digit limits.
            num = new BigDecimal(num.toString());
        }

        boolean showSci;
        switch(Config.instance.getShowScientific())
        {
            case SCIENTIFIC_ALWAYS -> showSci = true;
            case SCIENTIFIC_WHEN ->
            {
                // get exponent
                var output = formatterE.format(num);
                int indexOfE = output.indexOf('E');
                int e = Integer.parseInt(output.substring(indexOfE + 1));
                // positive
                showSci = Math.abs(e) >= Config.instance.getScientificMaxE();
                // negative - small number beyond the fraction digits keeps scientific output
                if(!showSci && e < 0 && Math.abs(e) > formatter.getMaximumFractionDigits())
                    return output; // show output
            }
            default -> showSci = false;
        }

        // NEVER and any unknown setting fall to the plain formatter.
        DecimalFormat format = showSci ? formatterE : formatter;
        return format.format(num);
    }

    // MAIN UTIL ALERT METHODS (and JFX dialogs)

    /**
     * report an error with object exception
     * @param e exception
     */
    public static void reportError(Throwable e)
    {
        // The full exception goes to the log, but the alert shows only the root cause's message
        // from getMessage.
        Log.exception(e);

        reportError(getMessage(e));
    }

    public static void reportError(String msg)
    {
        // Can be called from any thread: the alert is queued on the FX thread and this returns at
        // once.
        Platform.runLater(() -> Util.reportErrorAndWaitFx(msg));
    }

    // must be done on UI thread
    public static void reportErrorAndWaitFx(Throwable e)
    {
        Log.exception(e);

        reportErrorAndWaitFx(getMessage(e));
    }

    /**
     * Blocks on the FX thread; any loading dialog is closed first so it does not stay open behind
     * the error.
     */
    public static void reportErrorAndWaitFx(String msg)
    {
        // close loading dialog in the case of error
        closeCancelDialog();

        String followup = "Would you like to send us the error log to help you with this problem?";

        String message = msg + "\n\n" + followup;
        Log.info("ReportError: " + message);

        // Only YES opens the error log dialog; NO or dismissing the window skips it.
        if(ButtonType.YES == showAlertAndWaitFx(Alert.AlertType.ERROR, message, YES, NO))
        {
            // show error log dialog
            ErrorLogDialog.showFx(true);
        }
    }

    public static void reportWarning(String message)
    {
        Platform.runLater(() -> Util.reportWarningAndWaitFx(message));
    }

    public static void reportWarningAndWaitFx(String message)
    {
        Log.info("ReportWarning: " + message);
        showAlertAndWaitFx(Alert.AlertType.WARNING, message);
    }

    public static ButtonType showAlertAndWaitFx(Alert.AlertType alertType, String message, ButtonType... buttons)
    {
        // The owner is always the main stage.
        return showAlertAndWaitFx(alertType, MainApplication.stage, message, buttons);
    }

    /**
     * Blocks until closed and so must run on the FX thread; the close-request handler lets the
     * window's close button dismiss the alert, and the return value is whatever getResult holds
     * then, possibly null.
     */
    public static ButtonType showAlertAndWaitFx(Alert.AlertType alertType, Window owner, String message, ButtonType... buttons)
    {
        Log.info("Alert: " + message);

        Alert alert = new Alert(alertType, message, buttons);
        alert.initOwner(owner);
        alert.initStyle(StageStyle.UTILITY);
        alert.setTitle(License.productName());
        alert.setHeaderText(null);
        alert.getDialogPane().getScene().getWindow().setOnCloseRequest(event -> alert.close());
        applyJMetro(alert.getDialogPane().getScene());

        alert.showAndWait();
        return alert.getResult();
    }

    /**
     * No owner is set; returns the entered text, or null when the dialog is cancelled or closed.
     */
    public static String showInputAndWaitFx(String question, String defaultValue)
    {
        TextInputDialog dialog = new TextInputDialog(defaultValue);
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle(License.productName());
        dialog.setHeaderText(null);
        dialog.setContentText(question);
        applyJMetro(dialog.getDialogPane().getScene());

        Optional<String> result = dialog.showAndWait();
        return result.orElse(null);
    }

    /**
     * A RuntimeException wrapping an IOException("disk full") gives "Error: disk full"; a root
     * cause with no message uses its toString instead.
     */
    public static String getMessage(Throwable e)
    {
        e = getCause(e);
        String msg;
        if(e.getMessage() != null)
            msg = e.getMessage();
        else
            msg = e.toString();
        return ("Error: " + msg);
    }

    /**
     * Walks getCause until it returns null or the throwable itself; the counter breaks on the
     * twelfth step, so a longer cycle cannot loop forever.
     */
    private static Throwable getCause(Throwable e)
    {
        Throwable result = e;
        Throwable cause;
        int i = 0;
        while(null != (cause = result.getCause()) && result != cause)
        {
            result = cause;
            if(i ++ > 10)
                // should never happen, just in case
                break;
        }
        return result;
    }

    /**
     * Recurses only into Pane children; other nodes, including non-Pane containers, get just their
     * own disable flag.
     */
    public static void enableFx(Pane panel, boolean enable)
    {
        panel.setDisable(!enable);
        for(Node c : panel.getChildren())
        {
            if(c instanceof Pane)
            {
                Util.enableFx((Pane) c, enable);
            }
            else
            {
                c.setDisable(!enable);
            }
        }
    }

    /**
     * Java serialization; both streams are closed even on failure, and errors become an
     * asynchronous alert instead of being thrown.
     */
    public static void saveObject(Object obj, File file)
    {
        try
        {
            Log.info("Saving file: " + file.toString());
            try(OutputStream fileOutput = new FileOutputStream(file);
                ObjectOutputStream out = new ObjectOutputStream(fileOutput))
            {
                out.writeObject(obj);
            }
        }
        catch(Exception e)
        {
            Util.reportError(e);
        }
    }

    /**
     * Windows uses APPDATA, macOS uses ~/Library/Preferences, Linux uses SNAP_USER_COMMON directly
     * under snap and ~/.config otherwise; other systems start from an empty string, so the path
     * begins at the root separator. Two fixed subfolders are then appended and created, and a
     * failed creation is only logged.
     */
    public static String getAppDataDir()
    {
        boolean innerDir = true;
        if(appDataDir == null)
        {
            String sep = FileSystems.getDefault().getSeparator();

            if(License.isWinOS())
            {
                // should be windows
                // use %APPDATA%
                appDataDir = System.getenv("APPDATA");
            }
            else if(License.isMacOS())
            {
                // if should be mac
                appDataDir = System.getProperty("user.home") + "/Library/Preferences/";
            }
            else if(License.isLinuxOS())
            {
                String snapUserCommon = System.getenv("SNAP_USER_COMMON");
                if(License.isSnap() && snapUserCommon != null)
                {
                    // special snap location
                    appDataDir = snapUserCommon;
                    innerDir = false;
                }
                else
                {
                    appDataDir = System.getProperty("user.home") + "/.config";
                }
            }
            else
            {
                appDataDir = "";
            }

            // A trailing separator is ensured so that folder names can simply be appended.
            if(!appDataDir.endsWith(sep))
            {
                appDataDir += sep;
            }

            if(innerDir)
            {
                appDataDir += "Soltevan" + sep;

                File dirFile = new File(appDataDir);

                if(!dirFile.exists())
                {
                    // try to create a folder
                    Log.info("Creating dir: " + appDataDir);
                    // mkdirs creates any missing parents; the product folder below uses mkdir,
                    // which needs this folder to exist already.
                    boolean mk = dirFile.mkdirs();
                    if(!mk)
                    {
                        Log.info("Creating dir FAILED!");
                    }
                }

                appDataDir += License.productName() + sep;

                dirFile = new File(appDataDir);

                if(!dirFile.exists())
                {
                    // try to create a folder
                    Log.info("Creating dir: " + appDataDir);
                    boolean mk = dirFile.mkdir();
                    if(!mk)
                    {
                        Log.info("Creating dir FAILED!");
                    }
                }
            }
        }

        return appDataDir;
    }

    /**
     * Runs only when SNAP_REAL_HOME is set: it copies the snap icon into the user's hicolor
     * mimetypes folder if absent, writes a shared-mime-info package mapping *.gc3, then starts
     * update-mime-database; an existing XML file ends the work early, and every failure is only
     * logged.
     */
    public static void registerSnapMimeType()
    {
        final String realHome = System.getenv("SNAP_REAL_HOME");

        if (realHome == null) {
            return;
        }
        
        // register icon

        File icon = new File(realHome, ".local/share/icons/hicolor/512x512/mimetypes/application-vnd.soltevan-gc3.png");

        if (!icon.exists()) {

            try {
                icon.getParentFile().mkdirs();
                Files.copy(new File(System.getenv("SNAP"), "meta/gui/icon.png").toPath(), icon.toPath());

                Log.info("Registered mime icon: " + icon);
            } catch (Exception e) {
                Log.info("Registering mime icon FAILED: " + e);
            }
        }

        // finally, register mime type

        try {

            File mimeDir = new File(realHome, ".local/share/mime");
            File xml = new File(mimeDir, "packages/soltevan-gc3.xml");

            if (xml.exists())
                return;

            xml.getParentFile().mkdirs();

            Files.writeString(xml.toPath(), """
                    <?xml version="1.0" encoding="UTF-8"?>
                    <mime-info xmlns="http://www.freedesktop.org/standards/shared-mime-info">
                      <mime-type type="application/vnd.soltevan-gc3">
                        <comment>Graphing Calculator 3D File</comment>
                        <glob pattern="*.gc3"/>
                      </mime-type>
                    </mime-info>
                    """);
            // The process is started and not waited for, so the database may update after this
            // method returns.
            new ProcessBuilder("update-mime-database", mimeDir.getPath()).start();

            Log.info("Registered mime type: " + xml);

        } catch (Exception e) {

            Log.info("Registering mime type FAILED: " + e);
        }
    }

    /**
     * Returns null for a missing file; unlike saveObject, read and class errors propagate to the
     * caller.
     */
    public static Object loadObject(File file) throws IOException, ClassNotFoundException
    {
        if(!file.exists())
        {
            Log.info("File does not exist: " + file);
            return null;
        }

        try(InputStream inputStream = new FileInputStream(file);
            ObjectInputStream in = createObjectInputStream(inputStream))
        {
            return in.readObject();
        }
    }

    /**
     * Any class descriptor whose name ends in Tuple3f or Color3f, whatever its package, is
     * replaced by the descriptor of the class of that name in soltevan.grapher.math, so the stream
     * is read into those local classes.
     */
    public static ObjectInputStream createObjectInputStream(InputStream inputStream) throws IOException
    {
        return new ObjectInputStream(inputStream) {
            @Override
            protected ObjectStreamClass readClassDescriptor()
                    throws IOException, ClassNotFoundException
            {
                // map Tuple3f and Color3f to the soltevan.grapher.math package
                ObjectStreamClass result = super.readClassDescriptor();
                String name = result.getName();
                if(name.endsWith("Tuple3f"))
                    return (ObjectStreamClass.lookup(Class.forName("soltevan.grapher.math.Tuple3f")));
                if(name.endsWith("Color3f"))
                    return (ObjectStreamClass.lookup(Class.forName("soltevan.grapher.math.Color3f")));
                return result;
            }
        };
    }

    /**
     * Only OK resets; config defaults are restored first, then the main panel re-reads them, then
     * the window is resized.
     */
    public static void resetAllSettingsFx()
    {
        String msg = "This will reset the following options to their default values:\n";
        msg += "\nWindow Size \nAutoUpdateCheck \nAngleUnit \nFraction \nPrecision \nNumber of Decimal Places \nScientific Format \nColors \n\n";
        msg += "Reset these options to default?";
        if(ButtonType.OK == showAlertAndWaitFx(Alert.AlertType.CONFIRMATION, msg, OK, CANCEL))
        {
            Config.instance.resetToDefault();
            MainPanel.instance.resetAllSettings();

            // resize
            MainApplication.resizeFx();
        }
    }

    public static DecimalFormat getFormatter()
    {
        return formatter;
    }

    /**
     * Read-and-clear: only the first call after the stream was closed returns true.
     */
    public static boolean isCancelDialogStreamClosed()
    {
        if(cancelDialogStreamClosed)
        {
            cancelDialogStreamClosed = false; // single use
            return true;
        }
        return false;
    }

    /**
     * The timer thread sleeps 500 ms and shows the alert only if the load is still running;
     * showAndWait returns when the user cancels or closeCancelDialog closes it, and then the given
     * stream is closed so a reader blocked on it stops.
     */
    public static void showCancelDialog(String msg, ObjectInputStream in)
    {
        // show after half a second

        isLoading = true;
        cancelDialogStreamClosed = false;

        new Thread(() -> {
            try
            {
                Thread.sleep(500);
            } catch (InterruptedException e)
            {
                Log.exception(e);
            }

            if(isLoading)
            {
                Platform.runLater(() -> {
                    // The alert has no owner and is built once, so its message stays the one from
                    // the first call.
                    if(loadingAlert == null)
                    {
                        loadingAlert = new Alert(Alert.AlertType.NONE, msg + "...please wait", CANCEL);
                        loadingAlert.setTitle("Loading");
                        loadingAlert.setHeaderText(null);
                        Util.applyJMetro(loadingAlert.getDialogPane().getScene());
                    }

                    // Checked again on the FX thread because closeCancelDialog may have run after
                    // the timer's check but before this runnable.
                    if(isLoading)
                    {
                        loadingAlert.showAndWait();

                        // close stream once the dialog is closed
                        try
                        {
                            if(in != null)
                            {
                                // close and return null
                                // if this isn't closed, this would hang
                                cancelDialogStreamClosed = true;
                                in.close();
                            }
                        }
                        catch(IOException e1)
                        {
                            Log.exception(e1);
                        }
                    }

                });


            }
        }).start();
    }

    /**
     * Clearing the flag first stops a pending timer from showing the dialog; the close is queued
     * so that it runs on the FX thread.
     */
    public static void closeCancelDialog()
    {
        isLoading = false;
        if(loadingAlert != null)
            Platform.runLater(() -> {
                loadingAlert.close();
            });
    }

    /**
     * Blank text and any parse failure give false; expressions such as "2*3" are not numeric here,
     * unlike in the spinner converter.
     */
    public static boolean isNumeric(String str)
    {
        try
        {
            if(Util.createNumber(str) != null)
                return true;
            return false;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    public static void showMessageDialogFx(Alert.AlertType type, String msg)
    {
        showAlertAndWaitFx(type, msg, OK);
    }

    public static void showMessageDialogLater(Alert.AlertType type, String msg)
    {
        // Variant for callers off the FX thread: the alert is queued and not waited for.
        Platform.runLater(() -> showAlertAndWaitFx(type, msg, OK));
    }

    public static void showMessageDialogFx(Exception e)
    {
        showMessageDialogFx(Alert.AlertType.WARNING, e.getMessage() == null ? e.toString() : e.getMessage());
    }

    /**
     * Blank text gives null; otherwise the strict BigDecimal parse is converted to the evaluator's
     * number type, and invalid text throws NumberFormatException.
     */
    public static Number createNumber(String numStr)
    {
        if(numStr.trim().isEmpty())
            return null;

        return Evaluator.instance.math.createNumber(createNumberBig(numStr));
    }

    /**
     * The text is trimmed before parsing, but the error message quotes it untrimmed; "1,23" with
     * grouping on fails the grouping check and throws here.
     */
    public static BigDecimal createNumberBig(String numberString)
    {
        String numStr = numberString.trim();

        if(numStr.isEmpty())
            throw new NumberFormatException("Invalid number: Empty value");

        BigDecimal value = (BigDecimal) getFormatter().parse(numStr, new ParsePosition(0));

        if(value == null)
            throw new NumberFormatException("Invalid number: " + numberString);
        return value;
    }

    /**
     * Managed is cleared together with visibility so hidden nodes take no layout space;
     * setVisibleOnly below keeps their space.
     */
    public static void setVisible(boolean visible, Node... list)
    {
        for(Node node : list)
        {
            node.setVisible(visible);
            node.setManaged(visible); // JavaFX
        }
    }

    public static void setVisibleOnly(boolean visible, Node... list)
    {
        for(Node node : list)
        {
            node.setVisible(visible);
        }
    }

    public static void setEnable(boolean enable, Node... list)
    {
        for(Node node : list)
        {
            node.setDisable(!enable);
        }
    }

    // short-hand for JavaFX to load FXML with custom node
    public static void loadFXML(Node node, String filename)
    {
        // The FXML path is resolved relative to the node's class, and the node serves as both root
        // and controller, so the file must use fx:root; IOException is rethrown unchecked.
        FXMLLoader loader = new FXMLLoader(node.getClass().getResource(filename));

        // use FXMLLoader's class loader
        loader.setClassLoader(FXMLLoader.class.getClassLoader());

        loader.setRoot(node);
        loader.setController(node);
        try
        {
            loader.load();
        }
        catch (IOException exception)
        {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Resets the scene's stylesheets; for non-classic themes it adds the "background" root style
     * class once and applies JMetro in light or dark style.
     */
    public static void applyJMetro(Scene scene)
    {
        ObservableList<String> stylesheets = scene.getStylesheets();
        applyJMetro(stylesheets);

        if(!Config.instance.isThemeClassic())
        {
            // set background class
            ObservableList<String> styleClass = scene.getRoot().getStyleClass();
            if(!styleClass.contains("background"))
                styleClass.add("background");

            new JMetro(scene, Config.instance.isThemeLight() ? Style.LIGHT : Style.DARK);
        }
    }

    /**
     * The list is cleared and always gets gui.css, then either the classic sheet or the metro
     * sheets with a macOS extra and a light or dark sheet; requireNonNull fails at once if a
     * resource is missing.
     */
    public static void applyJMetro(ObservableList<String> stylesheets)
    {
        try
        {
            stylesheets.clear(); // can throw error when loaded
        }
        /* javafx.fxml.LoadException: java.lang.IndexOutOfBoundsException:
        Index: 0, Size: 0 */
        catch(IndexOutOfBoundsException e)
        {}

        stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("/gui.css")).toExternalForm());

        Config config = Config.instance;
        if(config.isThemeClassic())
        {
            stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("/gui-modena.css")).toExternalForm());
        }
        else
        {
            // JMetro
            stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("/gui-metro.css")).toExternalForm());

            if(License.isMacOS())
            {
                stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("/gui-metro-mac.css")).toExternalForm());
            }

            if(config.isThemeLight())
                stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("/gui-light.css")).toExternalForm());
            else if(config.isThemeDark())
                stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("/gui-dark.css")).toExternalForm());
        }
    }

    /**
     * The contains guard keeps the class from being added twice, so a single remove takes it off
     * again.
     */
    public static void addRemoveStyleClass(boolean focused, Node node, String style)
    {
        ObservableList<String> styleClass = node.getStyleClass();

        if(!focused)
        {
            styleClass.remove(style);
        }
        else
        {
            if(!styleClass.contains(style))
                // add style class
                styleClass.add(style);
        }
    }

    /**
     * The converter is set on both the value factory and a TextFormatter whose value is bound both
     * ways to the factory, so a committed edit updates the spinner and the reverse; the local
     * formatter hides the static DecimalFormat inside this method.
     */
    public static void applyConverterAndSelectAll(Spinner<Double> spinner)
    {
        SpinnerValueFactory<Double> factory = spinner.getValueFactory();
        StringConverter<Double> converter = createConverter(spinner);
        factory.setConverter(converter);

        // TextFormatter
        TextFormatter<Double> formatter = new TextFormatter<>(converter, factory.getValue());

        TextField editor = spinner.getEditor();
        editor.setTextFormatter(formatter);
        factory.valueProperty().bindBidirectional(formatter.valueProperty());

        editor.focusedProperty().addListener((observable, oldValue, focused) -> {
            if (focused) {
                // select text after the focus change is processed
                Platform.runLater(() -> editor.selectRange(editor.getLength(), 0));
            } else {
                Platform.runLater(editor::selectHome);
            }
        });

        spinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            // After every value change the caret moves to the start so long numbers show their
            // leading digits.
            Platform.runLater(() -> {
                editor.positionCaret(0);
            });
        });
    }

    public static void clearFocusFx()
    {
        // Moves focus to the main scene's root so no control keeps it; the stage and its scene
        // must already exist.
        MainApplication.stage.getScene().getRoot().requestFocus();
    }
}
