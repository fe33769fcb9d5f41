package com.dranero.dtr.client.lib.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A piece of content inside a response that is read while the response is being received,
 * e.g. the content of one resource of a streamed report.
 */
public interface IResponseStream {

    /**
     * Copies the content to out.
     * @return the number of bytes copied
     */
    public int read(OutputStream out) throws IOException;

    /** Returns the content as a stream. */
    public InputStream asStream() throws IOException;

    /** Skips whatever has not been read of the content. */
    public void release() throws IOException;
}
