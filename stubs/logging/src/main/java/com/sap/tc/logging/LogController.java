/*
 * Stand-in for the outside logging package's LogController (that package is not served by any
 * registry). A named log controller; it tells whether messages of a severity are written and hands
 * the writing on to a java.util.logging Logger of the same name.
 */
package com.sap.tc.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public abstract class LogController {

    private final String m_name;

    private final Logger m_logger;

    protected LogController(String name) {
        m_name = name;
        m_logger = Logger.getLogger(name);
    }

    public String getName() {
        return m_name;
    }

    public boolean beDebug() {
        return beLogged(Severity.DEBUG);
    }

    public boolean bePath() {
        return beLogged(Severity.PATH);
    }

    public boolean beInfo() {
        return beLogged(Severity.INFO);
    }

    public boolean beWarning() {
        return beLogged(Severity.WARNING);
    }

    public boolean beError() {
        return beLogged(Severity.ERROR);
    }

    boolean beLogged(int severity) {
        return m_logger.isLoggable(Severity.toLevel(severity));
    }

    /**
     * Writes a message if its severity is at or above the configured one. The message may hold
     * {0}-style placeholders for args; subloc names the method it comes from.
     */
    void log(int severity, String subloc, String msg, Object[] args, Throwable thrown) {
        Level level = Severity.toLevel(severity);
        if (!m_logger.isLoggable(level)) {
            return;
        }
        LogRecord record = new LogRecord(level, msg);
        record.setLoggerName(m_name);
        record.setSourceClassName(m_name);
        record.setSourceMethodName(subloc);
        record.setParameters(args);
        record.setThrown(thrown);
        m_logger.log(record);
    }
}
