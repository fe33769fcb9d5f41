package com.dranero.dtr.client.lib.protocol.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

/**
 * Writes exceptions and timings to a logging Location.
 */
public final class LogUtil {

    private static final Location LOCATION = Location.getLocation(LogUtil.class);

    private LogUtil() {
    }

    /** An exception nobody expected: error, with stack trace. */
    public static void logException(Location location, Throwable e) {
        write(location, Severity.ERROR, e, true);
    }

    /** An exception that was caught and handled: warning, without stack trace. */
    public static void logCaughtException(Location location, Exception e) {
        location.catching(e);
        write(location, Severity.WARNING, e, false);
    }

    /** Info, with stack trace if withStackTrace is set. */
    public static void infoLogException(Location location, Exception e, boolean withStackTrace) {
        write(location, Severity.INFO, e, withStackTrace);
    }

    /** Debug, with stack trace. */
    public static void debugLogException(Location location, Exception e) {
        write(location, Severity.DEBUG, e, true);
    }

    /** A caught exception at the given severity (see Severity), without stack trace. */
    public static void traceCaughtException(Location location, Exception e, int severity) {
        write(location, severity, e, false);
    }

    /** A caught exception at the given severity (see Severity), with stack trace. */
    public static void traceCaughtExceptionWithStackTrace(Location location, Exception e, int severity) {
        write(location, severity, e, true);
    }

    /** Info: how long an operation took. */
    public static void logElapsedTime(long elapsedMillis, String operation) {
        if (LOCATION.beInfo()) {
            LOCATION.infoT("{0} took {1} ms", new Object[] {operation, Long.toString(elapsedMillis)});
        }
    }

    private static void write(Location location, int severity, Throwable e, boolean withStackTrace) {
        if (location == null || !isLogged(location, severity)) {
            return;
        }
        String text;
        if (withStackTrace) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            text = trace.toString();
        } else {
            text = String.valueOf(e);
        }
        Object[] args = new Object[] {text};
        if (severity <= Severity.DEBUG) {
            location.debugT("{0}", args);
        } else if (severity <= Severity.PATH) {
            location.pathT("{0}", args);
        } else if (severity <= Severity.INFO) {
            location.infoT("{0}", args);
        } else if (severity <= Severity.WARNING) {
            location.warningT("{0}", args);
        } else {
            location.errorT("{0}", args);
        }
    }

    private static boolean isLogged(Location location, int severity) {
        if (severity <= Severity.DEBUG) {
            return location.beDebug();
        } else if (severity <= Severity.PATH) {
            return location.bePath();
        } else if (severity <= Severity.INFO) {
            return location.beInfo();
        } else if (severity <= Severity.WARNING) {
            return location.beWarning();
        }
        return location.beError();
    }
}
