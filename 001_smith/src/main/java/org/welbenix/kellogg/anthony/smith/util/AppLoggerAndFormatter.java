package org.welbenix.kellogg.anthony.smith.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Generate application log messages.<p/>
 */
public class AppLoggerAndFormatter extends Formatter {

    /**
     * All handlers added here attach to this one named logger, so child loggers of the same
     * package prefix reach them through parent handlers.
     */
    private final Logger applicationLogger;

    public AppLoggerAndFormatter(String rootPackage) {
        this.applicationLogger = Logger.getLogger(rootPackage);
    }

    public static void resetLogManager() {
        // This removes every handler from every logger, including the ones added through this
        // class.
        LogManager.getLogManager().reset();
    }

    public void addConsoleHandler(Level level) {
        Handler handler = new ConsoleHandler();
        handler.setFormatter(this);
        handler.setLevel(level);
        applicationLogger.addHandler(handler);
    }

    public void addFileHandler(String logFilename, Level level) throws SecurityException, IOException {
        Handler handler = new FileHandler(logFilename);
        handler.setFormatter(this);
        handler.setLevel(level);
        applicationLogger.addHandler(handler);
    }

    @Override
    public String format(LogRecord record) {
        // The timestamp is the time of formatting, not the record's own event time.
        Calendar calendar = Calendar.getInstance();
        String levelText = record.getLevel() + ":";
        String message = record.getMessage();
        // %tc prints the full date and time, and %-8s left-pads the level plus colon to eight
        // characters. The message is used raw, without parameter substitution, and ends the line.
        String result = String.format("%1$tc - %2$-8s %3$s%n", calendar, levelText, message);
        Throwable thrown = record.getThrown();
        if (thrown != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.print(result);
            // The stack trace starts on the line after the message.
            thrown.printStackTrace(pw);
            pw.close();
            result = sw.toString();
        }
        return result;
    }
}
