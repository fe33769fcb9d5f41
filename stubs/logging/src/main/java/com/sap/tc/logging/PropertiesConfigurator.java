/*
 * Stand-in for the outside logging package's PropertiesConfigurator (that package is not served by
 * any registry). configure() reads a properties file and hands the result on to java.util.logging:
 *
 *   severity = WARNING                          severity for every location
 *   com.dranero.dtr.client.lib.severity = DEBUG severity for the locations whose name starts so
 *   log = /path/to/file.log                     where messages go: a file (appended), or "stderr" (default)
 *
 * Severity names: ALL, DEBUG, PATH, INFO, WARNING, ERROR, FATAL, NONE.
 */
package com.sap.tc.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class PropertiesConfigurator {

    private static final String SEVERITY_KEY = "severity";

    private static final String LOG_KEY = "log";

    /** java.util.logging keeps loggers only weakly; the configured ones are held here. */
    private static final List CONFIGURED = new ArrayList();

    private final File m_file;

    public PropertiesConfigurator(File file) {
        m_file = file;
    }

    public void configure() {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(m_file)) {
            props.load(in);
        } catch (IOException e) {
            System.err.println("logging configuration " + m_file + " not read: " + e);
            return;
        }
        Logger root = Logger.getLogger("");
        String dest = props.getProperty(LOG_KEY, "stderr").trim();
        Handler handler;
        try {
            handler = "stderr".equalsIgnoreCase(dest) ? new ConsoleHandler() : new FileHandler(dest, true);
        } catch (IOException e) {
            System.err.println("log file " + dest + " not opened, logging to stderr: " + e);
            handler = new ConsoleHandler();
        }
        handler.setFormatter(new SimpleFormatter());
        handler.setLevel(Level.ALL);
        Handler[] old = root.getHandlers();
        for (int i = 0; i < old.length; i++) {
            root.removeHandler(old[i]);
            old[i].close();
        }
        root.addHandler(handler);
        synchronized (CONFIGURED) {
            for (String key : props.stringPropertyNames()) {
                String name;
                if (key.equals(SEVERITY_KEY)) {
                    name = "";
                } else if (key.endsWith("." + SEVERITY_KEY)) {
                    name = key.substring(0, key.length() - SEVERITY_KEY.length() - 1);
                } else {
                    continue;
                }
                Logger logger = Logger.getLogger(name);
                logger.setLevel(Severity.toLevel(Severity.parse(props.getProperty(key))));
                CONFIGURED.add(logger);
            }
        }
    }
}
