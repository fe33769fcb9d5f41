package com.dranero.dtr.client.lib.util.impl;

import com.dranero.dtr.client.lib.util.IPlatform;
import com.dranero.dtr.client.lib.util.PlatformType;
import com.dranero.dtr.client.lib.util.Timer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Partial IPlatform implementation providing the base for all platforms.
 */
abstract class PlatformBase implements IPlatform {

    /**
     * Abstract methods left for the concrete implementations.
     */
    public abstract String getPlatformName();

    public abstract String getOperatingSystemName();

    public abstract boolean setWritable(File path);

    /**
     * Generic implementation.
     */
    public PlatformType getPlatformType() {
        // Only the platform name "Windows" maps to WINDOWS; any other name, including
        // "Linux-Intel", yields UNKNOWN unless a subclass overrides this.
        if (getPlatformName().equalsIgnoreCase("Windows"))
            return PlatformType.WINDOWS;
        else
            return PlatformType.UNKNOWN;
    }

    /**
     * Generic implementation.
     */
    public boolean setReadOnly(File file) {
        return file.setReadOnly();
    }

    /**
     * Set the lastModified time of the file to the indicated date.
     *
     * @return <code>true</code> if no other requirement prevents this from
     *         working, <code>false</code> otherwise
     */
    public boolean touch(File file, Date d) {
        return file.setLastModified(d.getTime());
    }

    /**
     * Creates a GUID using the internal implementation.
     *
     * @return GUID created by the class GUID
     */
    public String createGuid() {
        return new GUID().toString();
    }

    /**
     * @see IPlatform#getDefaultCharacterEncoding()
     */
    String m_defaultEncoding = null;

    public String getDefaultCharacterEncoding() {
        if (m_defaultEncoding == null) {
            // The reader over an empty array only asks which charset the default decoder uses; no
            // bytes are read. The result is cached in m_defaultEncoding after the first call.
            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(new byte[0]));
            m_defaultEncoding = isr.getEncoding();
            // Callers never get null; an empty string is returned instead and is also cached.
            if (m_defaultEncoding == null)
                m_defaultEncoding = "";
        }

        return m_defaultEncoding;
    }

    /* ********************************** SUPPORT FOR Timer CREATION ********************************** */
    /**
     * Returns the current time in nanoseconds resolution.
     * <p>This implementation merely uses System.currentTimeMillis(), multiplied
     * with 10^6, so the actual resolution is milliseconds.
     */
    long getCurrentNanos() {
        // Milliseconds scaled to nanoseconds, e.g. 1,500 ms gives 1,500,000,000 ns; every value
        // stays a multiple of 1,000,000.
        return System.currentTimeMillis() * 1000000l;
    }

    /**
     * Creates a real Timer instance, using inner member class.
     */
    public Timer createTimer() {
        Timer timer = new Timer() {
            // The start time is taken at creation, so the timer runs even if start is never
            // called.
            long m_startNanos = getCurrentNanos();

            /** Zero the timer and start again. */
            public void start() {
                m_startNanos = getCurrentNanos();
            }

            /** Return the elapsed time in nanoseconds. */
            public long elapsedNanos() {
                long currTime = getCurrentNanos();
                long elapsed = currTime - m_startNanos;
                return elapsed;
            }

            /** Return the elapsed time in microseconds. */
            public long elapsedMicros() {
                return elapsedNanos() / 1000;
            }

            /** Return the elapsed time in milliseconds. */
            public long elapsedMillis() {
                return elapsedNanos() / 1000000;
            }

            /** Return the elapsed time as a nicely formatted string. */
            public String getElapsedTime() {
                long nanos = elapsedNanos();
                StringBuffer elapsedTime = new StringBuffer(30);
                // Thresholds are strict: exactly 1 s prints "1000ms". Example: 125 s prints "2min
                // 5s". Minutes appear only above 60 s, so exactly 60 s prints "60s". With the
                // millisecond clock, anything under 1 ms is 0 and prints "0ns".
                if (nanos > 1 * 1000 * 1000 * 1000) {
                    long seconds = nanos / (1000 * 1000 * 1000);
                    if (seconds > 60) {
                        long minutes = seconds / 60;
                        elapsedTime.append(minutes);
                        elapsedTime.append("min ");
                        seconds = seconds % 60;
                    }
                    elapsedTime.append(seconds);
                    elapsedTime.append("s");
                }
                else if (nanos > 1 * 1000 * 1000) {
                    long millis = nanos/(1000 * 1000);
                    elapsedTime.append(millis);
                    elapsedTime.append("ms");
                }
                else if (nanos > 1 * 1000) {
                    long micros = nanos/1000;
                    elapsedTime.append(micros);
                    elapsedTime.append("us");
                }
                else {
                    elapsedTime.append(nanos);
                    elapsedTime.append("ns");
                }
                return elapsedTime.toString();
            }
        };
        return timer;
    }

    /* ****************** UTIL METHOD STORING java.specification.version ****************** */
    final static int JAVA_1_3 = 13;
    final static int JAVA_1_4 = 14;
    int m_javaVersion = 0;

    /**
     * Returns a numeric value mapping the actual java version.
     * @see #JAVA_1_3
     * @see #JAVA_1_4
     */
    int getJavaVersion() {
        // Zero means not yet computed; the property is read only once per instance.
        if (m_javaVersion == 0) {
            String version = System.getProperty("java.specification.version", "");
            // Matched by prefix; any other value, including a missing property or a later version,
            // maps to JAVA_1_3.
            if (version.startsWith("1.3")) m_javaVersion = JAVA_1_3;
            else if (version.startsWith("1.4")) m_javaVersion = JAVA_1_4;
            //default to 1.3 if nothing equals
            else m_javaVersion = JAVA_1_3;
        }

        return m_javaVersion;
    }

    /**
     * Opens indicated path with the associated default application. This is not supported by default.
     */
    public int openWithDefaultApplication(String absoluteLocalPath) {
        // Only platforms that override this support it; Win32 does.
        throw new UnsupportedOperationException("Opening with default application is not supported.");
    }
}
