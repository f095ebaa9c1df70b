package org.welbenix.kellogg.anthony.smith.frs;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.welbenix.kellogg.anthony.smith.util.AppLoggerAndFormatter;

public class LoggerUtil {

  private static final String LOG_OPTION = "-log";

  /**
   * Sends the logger's records to the console; the logger's own level decides which are logged.
   */
  public static void setUpConsoleLogger(Logger logger) {
    // The handler takes every level, so the logger's own level alone filters the records.
    AppLoggerAndFormatter.resetLogManager();
    new AppLoggerAndFormatter(logger.getName()).addConsoleHandler(Level.ALL);
  }

  /**
   * Reads the option "-log[:<level>]": "-log" gives INFO, "-log:<level>" the named level, and any
   * other argument null.
   */
  public static Level getLogLevel(String arg) {
    // Matching is case-sensitive: "-LOG" is treated as an ordinary argument and returns null.
    if (arg.equals(LOG_OPTION)) {
      return Level.INFO;
    }
    if (arg.startsWith(LOG_OPTION + ":")) {
      // An unknown level name, or the empty name in "-log:", makes Level.parse throw
      // IllegalArgumentException.
      return Level.parse(arg.substring(LOG_OPTION.length() + 1));
    }
    return null;
  }

}
