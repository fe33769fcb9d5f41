package com.dranero.dtr.client.lib.util.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.EnvironmentVariables;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.StringUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of {@link com.dranero.dtr.client.lib.util.IPlatform IPlatform}
 * for Windows.
 */
class Win32 extends PlatformBase {
    /** name of the file holding compiled native dll classes */
    static final String NATIVE_FILENAME = "Win32Native.class";
    /** name of the system property holding the OS-dependent temp directory location */
    static final String TEMPDIR_PROPERTY = "java.io.tmpdir";
    /** name of the system property holding the OS name */
    static final String OS_NAME_PROPERTY = "os.name";
    /** name of the OS that this class represents */
    static final String PLATFORM_NAME = "Windows";
    /** standard JLocation */
    final static Location LOCATION = Location.getLocation(Win32.class);

    /** flag indicating whether native or pure methods are to be used */
    boolean m_useNative = false;
    /**
     * Platform-specific initialisation.
     * <p>Copies the native library from the classes to a newly created file
     * in the temp directory and loads it from there, unless the read-only
     * flag is to be ignored.
     */
    Win32() {
        // With the read-only flag ignored, no native library is loaded; m_useNative stays false,
        // so setWritable uses attrib and createGuid uses the internal GUID.
        if (EnvironmentVariables.IGNORE_READONLY_FLAG) return;

        String tempDirectory = System.getProperty(TEMPDIR_PROPERTY, null);
        if (tempDirectory == null) {
            LOCATION.warningT("Win32 Platform: No temporary directory for storing native library, using fallback ...");
        } else {
            File nativeFile = null;
            // Same sequence as on Linux: find the resource, copy it to a unique temp file, load
            // it; any failure leaves the pure implementations in place.
            InputStream nativeStream = getClass().getResourceAsStream(NATIVE_FILENAME);
            if (nativeStream == null)
                LOCATION.warningT("Win32 Platform: Could not find native library in classes.");
            else {
                nativeFile = createLibraryFile(new File(tempDirectory));
                if (nativeFile == null) {
                    try {
                        nativeStream.close();
                    } catch (IOException x) {
                        LogUtil.infoLogException(LOCATION, x, false);
                    }
                }
                if (nativeFile == null || !copyLibrary(nativeStream, nativeFile)) {
                    LOCATION.warningT("Win32 Platform: Could not copy native library.");
                    if (nativeFile != null)
                        nativeFile.delete();
                    nativeFile = null;
                }
            }

            if (nativeFile == null || !loadLibrary(nativeFile))
                Logbook.getWarnChapter().println("Win32 Platform: Could not load native library, using fallback...");
            else
                m_useNative = true;
        }
    }

    /**
     * Creates a new, uniquely named file in the given directory to hold
     * the native library.
     *
     * @return the new file, or <code>null</code> if it could not be created
     */
    private File createLibraryFile(File directory) {
        try {
            // "Win32Native.class" gives the prefix "Win32Native"; createTempFile appends a unique
            // part and ".class".
            String prefix = NATIVE_FILENAME.substring(0, NATIVE_FILENAME.lastIndexOf('.'));
            File file = File.createTempFile(prefix, ".class", directory);
            // The copy is removed when the JVM exits normally.
            file.deleteOnExit();
            return file;
        } catch (IOException x) {
            LogUtil.infoLogException(LOCATION, x, false);
            return null;
        }
    }

    /**
     * Copies the native library file from the stream to the indicated file
     * on the local filesystem.
     *
     * @return <code>true</code> if there was no exception preventing
     *         the success of the copy operation, <code>false</code> otherwise
     */
    private boolean copyLibrary(InputStream in, File out) {
        FileOutputStream resultStream = null;
        try {
            resultStream = new FileOutputStream(out);

            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1)
                resultStream.write(buffer, 0, len);

            in.close();
            resultStream.close();

            return true;
        } catch (IOException x) {
            LogUtil.infoLogException(LOCATION, x, false);
            return false;
        } finally {
            try {
                in.close();
            } catch (IOException x) {
                LogUtil.infoLogException(LOCATION, x, false);
            }
            if (resultStream != null) {
                try {
                    resultStream.close();
                } catch (IOException x) {
                    LogUtil.infoLogException(LOCATION, x, false);
                }
            }
        }
    }

    /**
     * Attempts to load the library from the absolute location of the given file.
     *
     * @return <code>true</code> if there was no exception preventing the
     *         load of the native library, <code>false</code> otherwise
     */
    private boolean loadLibrary(File file) {
        try {
            //attempt to load the given file
            System.load(file.getAbsolutePath());

            return true;
        } catch (Throwable x) {
            // Throwable is caught because a failed System.load throws UnsatisfiedLinkError, an
            // Error.
            LogUtil.logException(LOCATION, x);
            return false;
        }
    }

    /**
     * Returns the name of this platform.
     *
     * @return name of the platform abstraction
     */
    public String getPlatformName() {
        return PLATFORM_NAME;
    }

    /**
     * Returns the name of the operating system.
     */
    public String getOperatingSystemName() {
        return System.getProperty(OS_NAME_PROPERTY, "");
    }

    /* ************************************ IMPLEMENTATION OF IPlatform ************************************ */
    /**
     * Sets the file to be writable.
     */
    public boolean setWritable(File file) {
        try {
            if ( m_useNative ) {
                // The native call returns null on success and a status message otherwise; a
                // failure is retried through attrib instead of returning false.
                final String statusMessage = _setWritable(file.getAbsolutePath());
                if (statusMessage == null) {
                    return true;
                }
                else {
                    Logbook.getWarnChapter(2).println("native setWritable failed (" + statusMessage
                        + "), trying fallback.");
                    return _fallbackSetWritable(file);
                }
            }
            else {
                return _fallbackSetWritable(file);
            }
        }
        finally {
            // Runs on every return path and also after an exception, logging whether the file
            // ended up writable.
            LOCATION.debugT("setWritable", "{0} canWrite: {1}", new Object[] { file.getName(), new Boolean(file.canWrite()) });
        }
    }

    private boolean _fallbackSetWritable(File file) {
        try {
            // The array form passes the path as a single argument, so spaces in it do not split
            // it; "attrib -r" clears the read-only attribute, and exit code 0 counts as success.
            Process p = Runtime.getRuntime().exec(new String[] { "attrib", "-r", file.getAbsolutePath() });
            try {
                // Waits so that exitValue is read after the command finished.
                p.waitFor();
            } catch (InterruptedException x) {
                //keep the interrupt status; the result of the command is unknown
                Thread.currentThread().interrupt();
                return false;
            }
            return (p.exitValue() == 0);
        } catch (IOException x) {
            //cannot run a 'attrib' OS command
            LogUtil.logException(LOCATION, x);
            return false;
        }
    }

    /**
     * Unlike the Linux variant, this returns a status message rather than a boolean; null means
     * success.
     */
    native String _setWritable(String absolutePath);

    /**
     * Creates a GUID, natively if the native library was loaded,
     * otherwise using the internal implementation.
     *
     * @return GUID string
     */
    public String createGuid() {
        // Native GUIDs are used only when the library loaded; otherwise the internal
        // implementation is used.
        if (m_useNative)
            return _createGuid();
        else
            return super.createGuid();
    }

    native String _createGuid();

    /**
     * @see IPlatform#openWithDefaultApplication(String)
     */
    public int openWithDefaultApplication(String absoluteLocalPath) {
        // A null or empty path returns -1 without starting a process; -3 means the command could
        // not be started.
        if (StringUtilities.isEmpty(absoluteLocalPath)) return -1;
        try {
            // The path is handed to Windows to open with its associated application; exec does not
            // wait, so 0 means only that the command was started.
            Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", absoluteLocalPath });

            return 0;
        } catch (IOException x) {
            LogUtil.logException(LOCATION, x);

            return -3;
        }
    }
}
