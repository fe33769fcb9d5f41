package com.dranero.dtr.client.lib.util.impl;

import com.dranero.dtr.client.lib.util.Logbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of {@link com.dranero.dtr.client.lib.util.IPlatform IPlatform}
 * for Linux on Intel processors.
 */
class LinuxIntel extends GenericUnix {

    /** name of the file holding compiled native dll classes */
    static final String NATIVE_FILENAME = "LinuxIntelNative.class";
    /** name of the system property holding the OS-dependent temp directory location */
    static final String TEMPDIR_PROPERTY = "java.io.tmpdir";
    /** name of the system property holding the OS name */
    static final String OS_NAME_PROPERTY = "os.name";
    /** name of the OS that this class represents */
    static final String PLATFORM_NAME = "Linux-Intel";

    /** flag indicating whether native or pure methods are to be used */
    boolean m_useNative = false;
    /**
     * Platform-specific initialisation.
     * <p>Copies the native library from the classes to a newly created file
     * in the temp directory and loads it from there.
     */
    LinuxIntel() {
        // A null default makes a missing property detectable; without a temp directory the library
        // is never tried, m_useNative stays false and the pure implementation is used.
        String tempDirectory = System.getProperty(TEMPDIR_PROPERTY, null);
        if (tempDirectory == null) {
            Logbook.getWarnChapter(2).println(PLATFORM_NAME + " Platform: No temporary directory for storing native library, using fallback ...");
        } else {
            File nativeFile = null;
            InputStream nativeStream = getClass().getResourceAsStream(NATIVE_FILENAME);
            if (nativeStream == null)
                Logbook.getWarnChapter(2).println(PLATFORM_NAME + " Platform: Could not find native library in classes.");
            else {
                nativeFile = createLibraryFile(new File(tempDirectory));
                // The copy is attempted only if a file was created. On any failure the partial
                // copy is deleted and nativeFile reset, so the load below is skipped.
                if (nativeFile == null || !copyLibrary(nativeStream, nativeFile)) {
                    Logbook.getWarnChapter(2).println(PLATFORM_NAME + " Platform: Could not copy native library.");
                    if (nativeFile != null)
                        nativeFile.delete();
                    nativeFile = null;
                }
            }

            // Reached as well when the resource is missing; every failure path leaves m_useNative
            // false, so setWritable delegates to the superclass.
            if (nativeFile == null || !loadLibrary(nativeFile))
                Logbook.getInfoChapter(3).println(PLATFORM_NAME + " Platform: Could not load native library, using fallback...");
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
            // The prefix is the resource name up to its last dot, e.g. "LinuxIntelNative.class"
            // gives "LinuxIntelNative"; createTempFile adds a unique part, so several processes
            // can each hold their own copy.
            String prefix = NATIVE_FILENAME.substring(0, NATIVE_FILENAME.lastIndexOf('.'));
            File file = File.createTempFile(prefix, ".class", directory);
            // The copy is removed when the JVM exits normally, so temp files do not pile up across
            // runs.
            file.deleteOnExit();
            return file;
        } catch (IOException x) {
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
            // read returns -1 at end of stream; only the len bytes of the last read are written,
            // since it may fill the buffer only partly.
            while ((len = in.read(buffer)) != -1)
                resultStream.write(buffer, 0, len);

            in.close();
            resultStream.close();

            return true;
        } catch (IOException x) {
            return false;
        } finally {
            try { in.close(); } catch (IOException x) { }
            if (resultStream != null)
                try { resultStream.close(); } catch (IOException x) { }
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
        // The native method may only be called once the library loaded; otherwise it would throw
        // UnsatisfiedLinkError.
        if (m_useNative) return _setWritable(file.getAbsolutePath());

        else return super.setWritable(file);
    }

    public native boolean _setWritable(String absolutePath);
}
