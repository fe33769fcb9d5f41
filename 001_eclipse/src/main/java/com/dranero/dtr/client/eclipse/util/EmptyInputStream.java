package com.dranero.dtr.client.eclipse.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is a helper class which impelemnts an <code>InputStream</code>
 * which always returns the end of a stream.
 */
public final class EmptyInputStream extends java.io.InputStream {

    private EmptyInputStream() {
    }
    
    /** Read from the stream. Always return end of stream.
     * 
     * @return -1 to signal end of stream.
     * @see InputStream
     */
    public int read() throws IOException {
        // The inherited array reads see end of stream at once as well.
        return -1;
    }
    
    // -- Singleton --

    private static InputStream instance;
    /**
     * The shared instance holds no state, so every caller can use the same object.
     */
    public static InputStream getInstance() {
        
        if (instance == null)
            instance = new EmptyInputStream();
            
        return instance;
    }
}
