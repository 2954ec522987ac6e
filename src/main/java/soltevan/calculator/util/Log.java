/*
 * Wraps one shared java.util.logging logger. Calling init attaches a file handler, so that later
 * info and exception calls also reach the log file in the app data directory.
 */
package soltevan.calculator.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Application log, written to log.txt in the app data dir.
 */
public class Log
{
    private static final Logger logger = Logger.getLogger("SmartMathCalculator");

    public static void init() throws IOException
    {
        // The limit is 1,000,000 bytes with a count of 1 and append true. The log grows across
        // runs until it reaches the limit, and then that single file starts over, since no backup
        // generations are kept.
        FileHandler handler = new FileHandler(getLogFile().getPath(), 1_000_000, 1, true);
        handler.setFormatter(new SimpleFormatter());
        logger.addHandler(handler);
    }

    public static File getLogFile()
    {
        return new File(Util.getAppDataDir(), "log.txt");
    }

    public static void info(String message)
    {
        logger.info(message);
    }

    public static void exception(Throwable e)
    {
        // Passing the throwable lets the formatter print its stack trace after the message.
        logger.log(Level.SEVERE, e.toString(), e);
    }
}
