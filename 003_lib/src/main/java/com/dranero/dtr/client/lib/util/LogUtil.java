package com.dranero.dtr.client.lib.util;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes exceptions to a trace location of the logging package: the library's utility, socket and
 * IPC classes and its exception classes report through it what they caught or are about to throw.
 */
public final class LogUtil
{
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private LogUtil()
    {
    }

    /**
     * An exception that was caught and handled: its message goes out as a warning, the stack trace
     * only to the debug trace.
     */
    public static void logCaughtException(Location location, Throwable e)
    {
        location.warningT("Caught exception: " + describe(e));
        if (location.beDebug()) {
            location.debugT(stackTraceOf(e));
        }
    }

    /**
     * Debug output that is passed in the form of an exception (often created just for the message):
     * written with its stack trace, and only if the location traces at debug severity.
     */
    public static void debugLogException(Location location, Throwable e)
    {
        if (location.beDebug()) {
            location.debugT(describe(e) + LINE_SEPARATOR + stackTraceOf(e));
        }
    }

    /**
     * An exception that is not handled here: written as an error with its stack trace.
     */
    public static void logException(Location location, Throwable e)
    {
        location.errorT(describe(e) + LINE_SEPARATOR + stackTraceOf(e));
    }

    /**
     * A caught exception written with its stack trace at the given severity (one of the
     * Severity constants).
     */
    public static void traceCaughtExceptionWithStackTrace(Location location, Throwable e, int severity)
    {
        String msg = "Caught exception: " + describe(e) + LINE_SEPARATOR + stackTraceOf(e);
        if (severity >= Severity.ERROR) {
            location.errorT(msg);
        } else if (severity >= Severity.WARNING) {
            location.warningT(msg);
        } else if (severity >= Severity.INFO) {
            location.infoT(msg);
        } else if (severity >= Severity.PATH) {
            location.pathT(msg);
        } else {
            location.debugT(msg);
        }
    }

    private static String describe(Throwable e)
    {
        if (e == null) {
            return "null";
        }
        return e.getClass().getName() + ": " + e.getMessage();
    }

    private static String stackTraceOf(Throwable e)
    {
        if (e == null) {
            return "";
        }
        StringWriter buffer = new StringWriter();
        PrintWriter writer = new PrintWriter(buffer);
        e.printStackTrace(writer);
        writer.flush();
        return buffer.toString();
    }
}
