package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.Connection;
import com.dranero.dtr.client.lib.protocol.IConnection;

import java.io.IOException;
import java.io.InputStream;

/**
 * The content of a propagatable entity as read from the response of the connection it was
 * requested on. The stream owns that connection and closes it when it is closed. Subclasses see
 * every chunk read (and the end of the stream, as -1) in copyBytesAndValidate, e.g. to check the
 * trailer of an export.
 */
public class PropagatableBlobStream extends InputStream {

    /**
     * The connection the content is read from; null if the stream has none of its own.
     */
    private IConnection connection;

    /**
     * The stream read from; subclasses may switch it (e.g. from segment to segment).
     */
    protected InputStream contentStream;

    public PropagatableBlobStream(IConnection connection, InputStream contentStream) {
        this.connection = connection;
        this.contentStream = contentStream;
    }

    /**
     * Called after every read with the bytes read; ret is -1 at the end of the stream.
     */
    protected void copyBytesAndValidate(byte[] buffer, int off, int ret) throws IOException {
    }

    public int read() throws IOException {
        byte[] buffer = new byte[1];
        int ret = read(buffer, 0, 1);
        return ret == -1 ? -1 : (buffer[0] & 0xff);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // without a content stream there is nothing (more) to read
        int ret = (contentStream == null) ? -1 : contentStream.read(b, off, len);
        copyBytesAndValidate(b, off, ret);
        return ret;
    }

    public int available() throws IOException {
        return (contentStream == null) ? 0 : contentStream.available();
    }

    /**
     * Closes the content stream and the connection it came from.
     */
    public void close() throws IOException {
        try {
            if (contentStream != null) {
                contentStream.close();
            }
        } finally {
            if (connection instanceof Connection) {
                ((Connection) connection).close();
            }
            connection = null;
        }
    }
}
