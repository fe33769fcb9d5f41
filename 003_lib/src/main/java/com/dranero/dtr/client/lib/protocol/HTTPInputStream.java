package com.dranero.dtr.client.lib.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * The body of one HTTP response as read from the connection's socket: delimited by
 * Content-Length, chunked transfer coding or the end of the connection. It knows whether it was
 * read to its end, which decides whether the socket can carry the next request.
 */
class HTTPInputStream extends InputStream {

    static final int UNTIL_CLOSE = -2;
    static final int CHUNKED = -1;

    private final InputStream m_in;
    private final Socket m_socket;
    private final boolean m_keepAlive;
    private final boolean m_chunked;
    private final boolean m_untilClose;
    /** Bytes left in the body (fixed length) or in the current chunk (chunked). */
    private long m_remaining;
    private boolean m_finished;
    private boolean m_closeSocketAtEnd;
    private boolean m_abandoned;
    /** Whether a chunk was read already (its data is followed by CRLF). */
    private boolean m_chunkSeen;

    /**
     * @param length the content length, CHUNKED or UNTIL_CLOSE
     * @param keepAlive whether the socket stays open after the body
     */
    HTTPInputStream(InputStream in, Socket socket, long length, boolean keepAlive) {
        m_in = in;
        m_socket = socket;
        m_chunked = length == CHUNKED;
        m_untilClose = length == UNTIL_CLOSE;
        m_keepAlive = keepAlive && !m_untilClose;
        m_remaining = m_chunked ? 0 : length;
        if (!m_chunked && !m_untilClose && length == 0) {
            finish();
        }
    }

    /** Whether the body was read to its end. */
    boolean isFinished() {
        return m_finished;
    }

    /** Whether the body was closed before its end (its socket is closed then). */
    boolean isAbandoned() {
        return m_abandoned;
    }

    /** The socket is no longer the connection's: close it when the body ends. */
    synchronized void closeSocketAtEnd() {
        m_closeSocketAtEnd = true;
        if (m_finished) {
            closeSocket();
        }
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        int read = read(one, 0, 1);
        return read < 0 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (m_finished || m_abandoned) {
            return -1;
        }
        if (len == 0) {
            return 0;
        }
        if (m_chunked && m_remaining == 0) {
            if (!nextChunk()) {
                return -1;
            }
        }
        int max = m_untilClose ? len : (int) Math.min(len, m_remaining);
        int read = m_in.read(b, off, max);
        if (read < 0) {
            if (m_untilClose) {
                finish();
                return -1;
            }
            throw new IOException("connection closed before the end of the response body");
        }
        if (!m_untilClose) {
            m_remaining -= read;
            if (!m_chunked && m_remaining == 0) {
                finish();
            }
        }
        return read;
    }

    public int available() throws IOException {
        if (m_finished || m_abandoned) {
            return 0;
        }
        int available = m_in.available();
        return m_untilClose ? available : (int) Math.min(available, m_remaining);
    }

    /** Reads the rest of the body, so the socket can carry the next request. */
    void drain() throws IOException {
        byte[] buffer = new byte[8192];
        while (read(buffer, 0, buffer.length) >= 0) {
            // skip
        }
    }

    /**
     * Closing before the end gives up the rest of the body and closes the socket.
     */
    public void close() throws IOException {
        if (!m_finished && !m_abandoned) {
            m_abandoned = true;
            closeSocket();
        }
    }

    private boolean nextChunk() throws IOException {
        if (m_remaining == 0 && m_chunkSeen) {
            // CRLF after the data of the previous chunk
            readLine();
        }
        String line = readLine();
        int semicolon = line.indexOf(';');
        String size = (semicolon >= 0 ? line.substring(0, semicolon) : line).trim();
        try {
            m_remaining = Long.parseLong(size, 16);
        } catch (NumberFormatException e) {
            throw new IOException("invalid chunk size: " + line);
        }
        m_chunkSeen = true;
        if (m_remaining == 0) {
            // trailer headers up to the empty line
            while (readLine().length() > 0) {
                // skip
            }
            finish();
            return false;
        }
        return true;
    }

    private String readLine() throws IOException {
        return Connection.readLine(m_in);
    }

    private synchronized void finish() {
        m_finished = true;
        if (!m_keepAlive || m_closeSocketAtEnd) {
            closeSocket();
        }
    }

    private void closeSocket() {
        try {
            m_socket.close();
        } catch (IOException e) {
            // nothing left to do with this socket
        }
    }
}
