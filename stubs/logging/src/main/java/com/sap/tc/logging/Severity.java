/*
 * Stand-in for the outside logging package's Severity (that package is not served by any registry).
 * Severity levels, lowest first, and the java.util.logging level each one is handed on to.
 */
package com.sap.tc.logging;

import java.util.logging.Level;

public final class Severity {

    public static final int ALL = 0;
    public static final int DEBUG = 100;
    public static final int PATH = 200;
    public static final int INFO = 300;
    public static final int WARNING = 400;
    public static final int ERROR = 500;
    public static final int FATAL = 600;
    public static final int NONE = 700;

    private static final String[] NAMES = { "ALL", "DEBUG", "PATH", "INFO", "WARNING", "ERROR", "FATAL", "NONE" };

    private static final Level[] LEVELS = { Level.ALL, Level.FINEST, Level.FINER, Level.INFO, Level.WARNING,
            Level.SEVERE, Level.SEVERE, Level.OFF };

    private Severity() {
    }

    /** The java.util.logging level that carries messages of the given severity. */
    static Level toLevel(int severity) {
        int i = Math.max(0, Math.min(LEVELS.length - 1, severity / 100));
        return LEVELS[i];
    }

    /** Parses a severity name (as used in the logging properties file), case-insensitive. */
    static int parse(String name) {
        String n = name.trim();
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(n)) {
                return i * 100;
            }
        }
        throw new IllegalArgumentException("unknown severity: " + name);
    }
}
