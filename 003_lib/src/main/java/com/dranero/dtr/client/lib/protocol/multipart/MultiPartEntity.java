package com.dranero.dtr.client.lib.protocol.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.IRequestEntity;
import com.dranero.dtr.client.lib.protocol.requests.RequestBase;

/**
 * A multipart/mixed request body (RFC 2046). Each part has its own headers; a request part
 * carries an embedded HTTP request (Content-Type: application/http):
 * <pre>
 * --boundary
 * Content-Type: application/http
 * Content-ID: &lt;id&gt;
 *
 * PROPFIND /path HTTP/1.1
 * Depth: 0
 * Content-Type: text/xml; charset=UTF-8
 * Content-Length: 123
 *
 * &lt;body&gt;
 * --boundary--
 * </pre>
 * The body is sent chunked; an optional listener learns when each part is written.
 */
public class MultiPartEntity implements IRequestEntity {

    private final String m_boundary;
    private final List m_parts = new ArrayList();
    private final IMultiPartStatusListener m_listener;
    private boolean m_written;

    public MultiPartEntity(IMultiPartStatusListener listener) {
        m_boundary = "part-" + Long.toHexString(System.currentTimeMillis()) + '-' + Integer.toHexString(System.identityHashCode(this));
        m_listener = listener;
    }

    public String getBoundary() {
        return m_boundary;
    }

    /**
     * Adds a part carrying an embedded request.
     * @param contentId the Content-ID of the part (without angle brackets)
     * @param absolutePath the path the embedded request is sent to
     * @param partHeaders further headers of the part as {name, value} pairs, may be null
     */
    public void addRequestPart(String contentId, RequestBase request, String absolutePath, String[][] partHeaders) {
        m_parts.add(new Object[] {contentId, partHeaders, request, absolutePath});
    }

    /**
     * Adds a part with the given content.
     * @param contentId the Content-ID of the part, may be null
     * @param contentType the Content-Type of the part
     * @param partHeaders further headers as {name, value} pairs, may be null
     */
    public void addPart(String contentId, String contentType, String[][] partHeaders, byte[] content) {
        m_parts.add(new Object[] {contentId, partHeaders, contentType, content});
    }

    public int countParts() {
        return m_parts.size();
    }

    public String getContentType() {
        return "multipart/mixed; boundary=\"" + m_boundary + '"';
    }

    public long getContentLength() {
        return -1;
    }

    public boolean isRepeatable() {
        for (int i = 0; i < m_parts.size(); i++) {
            Object[] part = (Object[]) m_parts.get(i);
            if (part[2] instanceof RequestBase) {
                IRequestEntity entity = ((RequestBase) part[2]).getRequestEntity();
                if (entity != null && !entity.isRepeatable()) {
                    return false;
                }
            }
        }
        return true;
    }

    public void writeTo(OutputStream out) throws IOException {
        if (m_written && m_listener != null) {
            m_listener.startResending();
        }
        m_written = true;
        for (int i = 0; i < m_parts.size(); i++) {
            Object[] part = (Object[]) m_parts.get(i);
            String contentId = (String) part[0];
            StringBuffer head = new StringBuffer();
            head.append("--").append(m_boundary).append("\r\n");
            if (part[2] instanceof RequestBase) {
                head.append("Content-Type: application/http\r\n");
            } else {
                head.append("Content-Type: ").append(part[2]).append("\r\n");
            }
            if (contentId != null) {
                head.append("Content-ID: <").append(contentId).append(">\r\n");
            }
            String[][] partHeaders = (String[][]) part[1];
            if (partHeaders != null) {
                for (int h = 0; h < partHeaders.length; h++) {
                    head.append(partHeaders[h][0]).append(": ").append(partHeaders[h][1]).append("\r\n");
                }
            }
            head.append("\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (part[2] instanceof RequestBase) {
                writeRequest(out, (RequestBase) part[2], (String) part[3]);
            } else {
                out.write((byte[]) part[3]);
            }
            out.write(CRLF);
            if (m_listener != null && contentId != null) {
                m_listener.finishedSendingPart(contentId);
            }
        }
        out.write(("--" + m_boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        if (m_listener != null) {
            m_listener.finishedSending();
        }
    }

    private static void writeRequest(OutputStream out, RequestBase request, String absolutePath) throws IOException {
        IRequestEntity entity = request.getRequestEntity();
        byte[] body = null;
        if (entity != null) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            entity.writeTo(bytes);
            body = bytes.toByteArray();
        }
        StringBuffer head = new StringBuffer();
        head.append(request.getMethod()).append(' ').append(absolutePath).append(" HTTP/1.1\r\n");
        String[][] headers = request.getHeaders();
        for (int i = 0; i < headers.length; i++) {
            head.append(headers[i][0]).append(": ").append(headers[i][1]).append("\r\n");
        }
        if (body != null) {
            if (entity.getContentType() != null) {
                head.append("Content-Type: ").append(entity.getContentType()).append("\r\n");
            }
            head.append("Content-Length: ").append(body.length).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) {
            out.write(body);
        }
    }

    private static final byte[] CRLF = {'\r', '\n'};
}
