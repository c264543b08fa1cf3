package com.brirevex;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

public class ExceptionFormatter {

    /** One line: the exception class and its message. */
    public static String summarize(Throwable t) {
        return t.toString();
    }

    /**
     * Logs the stack trace as SEVERE and returns it. Without a logger the trace goes to standard
     * error.
     */
    public static String logException(Throwable t, Logger logger) {
        StringWriter text = new StringWriter();
        t.printStackTrace(new PrintWriter(text));
        if (logger != null)
            logger.severe(text.toString());
        else
            System.err.print(text);
        return text.toString();
    }
}
