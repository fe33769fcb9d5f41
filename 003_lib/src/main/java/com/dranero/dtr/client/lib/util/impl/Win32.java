package com.dranero.dtr.client.lib.util.impl;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.EnvironmentVariables;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.util.StringUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Platform implementation for Win32 operating systems.
 */
class Win32 extends PlatformBase {

    static final Location LOCATION = Location.getLocation(Win32.class);

    final static String NATIVE_FILENAME = "Win32Native.lib";
    final static String TEMPDIR_PROPERTY = "java.io.tmpdir";
    final static String OS_NAME_PROPERTY = "os.name";
    final static String PLATFORM_NAME = "Windows";

    boolean m_useNative = false;

    Win32() {
        if (EnvironmentVariables.IGNORE_READONLY_FLAG) {
            // If the file protection is ignored, the native library is not needed.
            return;
        }

        String tempDir = System.getProperty(TEMPDIR_PROPERTY, null);
        if (tempDir == null) {
            LOCATION.warningT("Win32 Platform: No temporary directory for storing native library, using fallback ...");
        } else {
            File nativeLibraryInTemp = new File(tempDir, NATIVE_FILENAME);
            // always copies a fresh library before loading
            InputStream nativeLibStream = getClass().getResourceAsStream(NATIVE_FILENAME);
            boolean copied = false;
            if (nativeLibStream == null) {
                LOCATION.warningT("Win32 Platform: Could not find native library in classes.");
            } else {
                copied = copyLibrary(nativeLibStream, nativeLibraryInTemp);
                if (!copied) {
                    LOCATION.warningT("Win32 Platform: Could not copy native library.");
                }
            }
            // only a library that this code has just written is loaded
            if (!copied || !loadLibrary(nativeLibraryInTemp)) {
                Logbook.getWarnChapter().println("Win32 Platform: Could not load native library, using fallback...");
            } else {
                m_useNative = true;
            }
        }
    }

    /** Writes the given InputStream to a new File
     * @return true Success
     * @return false Failure, not completed.
     */
    private boolean copyLibrary(InputStream in, File fileToWriteTo) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileToWriteTo);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            in.close();
            out.close();
            return true;
        } catch (IOException ex) {
            LogUtil.infoLogException(LOCATION, ex, false);
            return false;
        } finally {
            try { in.close(); } catch (IOException ex) { }
            try { if (out != null) out.close(); } catch (IOException ex) { }
        }
    }

    /** Tries to dynamically load the given library file
     *
     * @param file Library
     * @return whether the library could be loaded
     */
    private boolean loadLibrary(File file) {
        try {
            System.load(file.getAbsolutePath());
            return true;
        } catch (Throwable ex) {
            LogUtil.logException(LOCATION, ex);
            return false;
        }
    }

    public String getPlatformName() {
        return PLATFORM_NAME;
    }

    public String getOperatingSystemName() {
        return System.getProperty(OS_NAME_PROPERTY, "");
    }

    /**
     * Uses the native library if it was loaded, otherwise (or if the native
     * call reports an error) falls back to <code>attrib -r</code>.
     */
    public boolean setWritable(File file) {
        try {
            String METHOD = "setWritable";
            if (m_useNative) {
                String error = _setWritable(file.getAbsolutePath());
                if (error != null) { // uses the fallback
                    Logbook.getWarnChapter(Logbook.LOG_ONLY).println("native setWritable failed (" + error + "), trying fallback.");
                    return _fallbackSetWritable(file);
                }
            } else {
                return _fallbackSetWritable(file);
            }
            // This happens only if the native code is used and if it did
            // not report an error.
            return true;
        } finally {
            LOCATION.debugT("setWritable", "{0} canWrite: {1}", new Object[] {
                file.getName(), new Boolean(file.canWrite()) });
        }
    }

    /** Fallback: Non-native method
     */
    private boolean _fallbackSetWritable(File file) {
        try {
            String[] cmds = new String[3];
            cmds[0] = "attrib";
            cmds[1] = "-r";
            cmds[2] = file.getAbsolutePath();

            Process proc = Runtime.getRuntime().exec(cmds);
            try {
                proc.waitFor();
            } catch (InterruptedException ie) {
                // keep the interrupt status; the result of the command is unknown
                Thread.currentThread().interrupt();
                return false;
            }
            return (proc.exitValue() == 0);
        } catch (IOException e) {
            LogUtil.logException(LOCATION, e);
            return false;
        }
    }

    /**
     * Creates GUID on the basis of native Windows function, if possible
     */
    public String createGuid() {
        if (m_useNative) {
            return _createGuid();
        } else {
            return super.createGuid();
        }
    }

    native String _setWritable(String absoluteFileName);

    native String _createGuid();

    /**
     * Attempts to open a document given a full path name. The document is opened with the associated application.
     */
    public int openWithDefaultApplication(String absoluteLocalPath) {

        if (StringUtilities.isEmpty(absoluteLocalPath)) {
            return -1;
        }

        try {
            Runtime.getRuntime().exec(
                    new String[] {"rundll32", "url.dll,FileProtocolHandler", absoluteLocalPath});
        } catch (IOException e) {
            LogUtil.logException(LOCATION, e);
            return -3;
        }

        return 0;
    }
}
