package com.dranero.dtr.client.lib.util.impl;

import com.dranero.dtr.client.lib.util.Logbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Platform implementation for Linux on Intel architecture (x86). 
 */
class LinuxIntel extends GenericUnix {
    final static String NATIVE_FILENAME = "LinuxIntelNative.lib";
    final static String TEMPDIR_PROPERTY = "java.io.tmpdir";
    final static String OS_NAME_PROPERTY = "os.name";
    final static String PLATFORM_NAME = "Linux-Intel";
    
    boolean m_useNative = false;
    
    LinuxIntel() { 
        String tempDir = System.getProperty(TEMPDIR_PROPERTY, null);
        if(tempDir == null) {
            Logbook.getWarnChapter(Logbook.LOG_ONLY).println(PLATFORM_NAME + " Platform: No temporary directory for storing native library, using fallback ...");
        } else {
            // always copies a fresh library into a newly created file before loading
            File nativeLibraryInTemp = null;
            InputStream nativeLibStream = getClass().getResourceAsStream(NATIVE_FILENAME);
            if(nativeLibStream == null) {
                Logbook.getWarnChapter(Logbook.LOG_ONLY).println(PLATFORM_NAME + " Platform: Could not find native library in classes.");
            } else {
                nativeLibraryInTemp = createLibraryFile(tempDir);
                if(nativeLibraryInTemp == null || !copyLibrary(nativeLibStream, nativeLibraryInTemp)) {
                    Logbook.getWarnChapter(Logbook.LOG_ONLY).println(PLATFORM_NAME + " Platform: Could not copy native library.");
                    nativeLibraryInTemp = null;
                    try {
                        nativeLibStream.close();
                    } catch (IOException ex) {
                    }
                } 
            }
            if(nativeLibraryInTemp == null || !loadLibrary(nativeLibraryInTemp)) {
                Logbook.getInfoChapter(Logbook.BOTH).println(PLATFORM_NAME + " Platform: Could not load native library, using fallback...");
            } else {
                m_useNative = true;
            }
        }
    }

    /** Creates a new, uniquely named file for the native library in the given directory
     * @return the new file, or null if it could not be created
     */
    private File createLibraryFile(String dir) {
        try {
            File file = File.createTempFile("LinuxIntelNative", ".lib", new File(dir));
            file.deleteOnExit();
            return file;
        } catch (IOException ex) {
            return null;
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
            return false;
        } finally {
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
        } catch(Throwable ex) {
            return false;
        }
    }
    
    public String getPlatformName() {
        return PLATFORM_NAME;
    }

    public String getOperatingSystemName() {
        return System.getProperty(OS_NAME_PROPERTY, "");
    }

    public boolean setWritable(File file) {
        if (m_useNative) {
            return _setWritable(file.getAbsolutePath());        
        }
        return super.setWritable(file);
    }
    
    public native boolean _setWritable(String absoluteFileName);

}
