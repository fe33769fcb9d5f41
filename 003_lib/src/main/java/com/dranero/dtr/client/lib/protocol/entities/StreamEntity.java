/*
 * Copies a request body from an InputStream to an output stream, at most 8192 bytes per read. A
 * length set beforehand caps the copy and turns an early end of the stream into an error, while
 * the default of -1 copies to end of stream. The stream is closed even if writing fails, so the
 * body can be sent only once.
 */
package com.dranero.dtr.client.lib.protocol.entities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.dranero.dtr.client.lib.protocol.IRequestEntity;

/**
 * A request body read from a stream. Without setContentLength the body is sent chunked. The
 * stream is read once and closed after sending.
 */
public class StreamEntity implements IRequestEntity {

    private final InputStream m_contents;
    private final String m_contentType;
    private long m_contentLength = -1;

    public StreamEntity(InputStream contents, String contentType) {
        m_contents = contents;
        m_contentType = contentType;
    }

    public void setContentLength(long contentLength) {
        m_contentLength = contentLength;
    }

    public String getContentType() {
        return m_contentType;
    }

    public long getContentLength() {
        return m_contentLength;
    }

    public void writeTo(OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            long remaining = m_contentLength;
            while (remaining != 0) {
                // With a length of 10000, the first read asks for 8192 bytes and the next for
                // 1808.
                int max = remaining < 0 || remaining > buffer.length ? buffer.length : (int) remaining;
                int read = m_contents.read(buffer, 0, max);
                if (read < 0) {
                    if (remaining > 0) {
                        throw new IOException("request body ended " + remaining + " bytes early");
                    }
                    break;
                }
                out.write(buffer, 0, read);
                // An unknown length stays -1, so only the end of the stream stops the loop.
                if (remaining > 0) {
                    remaining -= read;
                }
            }
        } finally {
            m_contents.close();
        }
    }

    public boolean isRepeatable() {
        return false;
    }
}
