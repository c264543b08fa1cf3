package com.rj.common.logger;

import com.rj.common.xmlparser.Document;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets up a program's logger from its config section, an element named like the logger:
 * FileName (log file, appended; the console when absent), Formatter (Simple for
 * SimplePrintFormatter, else PrintfFormatter) and Verbose (level name, e.g. FINEST).
 */
public class LogUtil {
    // LogManager holds loggers weakly; this keeps the configured ones and their handlers alive.
    private static final ArrayList<Logger> configuredLoggers = new ArrayList<Logger>();

    public LogUtil(Document section) {
        Logger logger = Logger.getLogger(section.getName());
        String fileName = section.getValue("FileName");
        Handler handler;
        try {
            handler = fileName == null ? new ConsoleHandler() : new FileHandler(fileName, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        handler.setFormatter("Simple".equalsIgnoreCase(section.getValue("Formatter"))
                ? new SimplePrintFormatter() : new PrintfFormatter());
        handler.setLevel(Level.ALL);
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
        String verbose = section.getValue("Verbose");
        if (verbose != null) {
            setLevel(logger, verbose);
        }
        synchronized (configuredLoggers) {
            configuredLoggers.add(logger);
        }
    }

    public static void setLevel(Logger logger, String level) {
        logger.setLevel(Level.parse(level.trim().toUpperCase()));
    }
}
