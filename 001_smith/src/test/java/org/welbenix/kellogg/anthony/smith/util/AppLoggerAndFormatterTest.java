/*
 * Checks that a file handler added through AppLoggerAndFormatter writes each log record on one
 * line that ends with a padded level name and the message, followed by any exception's stack trace
 * on the next lines. The records go through the JDK Logger of the same name, so the handler has to
 * be detached and closed before the file is read back.
 */
package org.welbenix.kellogg.anthony.smith.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppLoggerAndFormatterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsReachTheFileOneLineEachWithStackTraceAfter() throws Exception {
        String name = "org.welbenix.test.filelog";
        File file = new File(tmp.getRoot(), "app.log");
        new AppLoggerAndFormatter(name).addFileHandler(file.getPath(), Level.ALL);
        Logger logger = Logger.getLogger(name);
        try {
            logger.info("first message");
            logger.log(Level.SEVERE, "second message", new IllegalStateException("the cause"));
        } finally {
            // Closing flushes the file before it is read, and detaching keeps the handler off the
            // logger, which Logger.getLogger shares by name with any later caller.
            for (Handler handler : logger.getHandlers()) {
                logger.removeHandler(handler);
                handler.close();
            }
        }
        List<String> lines = Files.readAllLines(file.toPath());
        assertTrue(lines.get(0), lines.get(0).endsWith(" - INFO:    first message"));
        assertTrue(lines.get(1), lines.get(1).endsWith(" - SEVERE:  second message"));
        assertEquals("java.lang.IllegalStateException: the cause", lines.get(2));
        assertTrue(lines.get(3), lines.get(3).trim().startsWith("at "));
    }
}
