package com.dranero.dtr.client.lib.protocol.multipart;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.HTTPException;

/**
 * Reads the parts of a multipart body (RFC 2046) one after the other while it arrives. Each part
 * is returned as its headers ({name, value} pairs) and its content.
 */
public class MultiPartReader {

    private final InputStream m_in;
    private final byte[] m_delimiter;
    private boolean m_finished;

    /**
     * @param contentType the Content-Type of the body, with its boundary parameter
     */
    public MultiPartReader(InputStream in, String contentType) throws HTTPException, IOException {
        String boundary = boundaryOf(contentType);
        if (boundary == null) {
            throw new HTTPException("multipart body without boundary: " + contentType);
        }
        m_in = new BufferedInputStream(in);
        m_delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // the preamble ends with the first delimiter, which may lack the leading CRLF
        skipPreamble(("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Returns the boundary parameter of a multipart content type, null if it has none. */
    public static String boundaryOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        int index = contentType.toLowerCase().indexOf("boundary=");
        if (index < 0) {
            return null;
        }
        String boundary = contentType.substring(index + 9);
        int semicolon = boundary.indexOf(';');
        if (semicolon >= 0) {
            boundary = boundary.substring(0, semicolon);
        }
        boundary = boundary.trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        return boundary;
    }

    /**
     * Reads the next part.
     * @return the part, null after the last one
     */
    public Part nextPart() throws IOException, HTTPException {
        if (m_finished) {
            return null;
        }
        // after a delimiter: "--" ends the body, else the rest of the line is skipped
        int first = m_in.read();
        int second = m_in.read();
        if (first == '-' && second == '-') {
            m_finished = true;
            return null;
        }
        if (first < 0) {
            throw new HTTPException("multipart body ends without closing delimiter");
        }
        if (!(first == '\r' && second == '\n')) {
            int c = second;
            while (c >= 0 && c != '\n') {
                c = m_in.read();
            }
        }
        List headers = new ArrayList();
        String line;
        while ((line = readLine()).length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
            }
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        readUpTo(m_delimiter, content);
        return new Part(headers, content.toByteArray());
    }

    private void skipPreamble(byte[] delimiter) throws IOException, HTTPException {
        if (!readUpTo(delimiter, null)) {
            throw new HTTPException("multipart body without delimiter");
        }
    }

    /** Copies bytes up to the delimiter (which is consumed); false if the stream ended first. */
    private boolean readUpTo(byte[] delimiter, ByteArrayOutputStream out) throws IOException {
        int matched = 0;
        while (true) {
            int c = m_in.read();
            if (c < 0) {
                if (out != null) {
                    out.write(delimiter, 0, matched);
                }
                return false;
            }
            if (c == (delimiter[matched] & 0xff)) {
                matched++;
                if (matched == delimiter.length) {
                    return true;
                }
                continue;
            }
            if (matched > 0) {
                // the bytes matched so far and c: what cannot start the delimiter is content
                byte[] seen = new byte[matched + 1];
                System.arraycopy(delimiter, 0, seen, 0, matched);
                seen[matched] = (byte) c;
                int restart = fallback(delimiter, seen);
                if (out != null) {
                    out.write(seen, 0, seen.length - restart);
                }
                matched = restart;
                continue;
            }
            if (out != null) {
                out.write(c);
            }
        }
    }

    /**
     * Returns the length of the longest proper suffix of seen that is a beginning of the
     * delimiter.
     */
    private static int fallback(byte[] delimiter, byte[] seen) {
        for (int start = 1; start < seen.length; start++) {
            int length = seen.length - start;
            boolean match = true;
            for (int i = 0; i < length; i++) {
                if (seen[start + i] != delimiter[i]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return length;
            }
        }
        return 0;
    }

    private String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = m_in.read()) >= 0 && c != '\n') {
            line.append((char) c);
        }
        int length = line.length();
        if (length > 0 && line.charAt(length - 1) == '\r') {
            line.setLength(length - 1);
        }
        return line.toString();
    }

    /** One part of a multipart body. */
    public static class Part {
        private final List m_headers;
        private final byte[] m_content;

        Part(List headers, byte[] content) {
            m_headers = headers;
            m_content = content;
        }

        /** The value of a part header, null if absent. */
        public String getHeader(String name) {
            for (int i = 0; i < m_headers.size(); i++) {
                String[] header = (String[]) m_headers.get(i);
                if (header[0].equalsIgnoreCase(name)) {
                    return header[1];
                }
            }
            return null;
        }

        /** The Content-ID without angle brackets, null if absent. */
        public String getContentID() {
            String id = getHeader("Content-ID");
            if (id != null && id.startsWith("<") && id.endsWith(">")) {
                id = id.substring(1, id.length() - 1);
            }
            return id;
        }

        public byte[] getContent() {
            return m_content;
        }
    }
}
