package com.dranero.dtr.client.lib.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The response to a request: status line, headers, the body stream and the entity the request
 * made of it.
 */
public class HTTPResponse implements IResponse {

    private final IRequest m_request;
    private final String m_statusLine;
    private final int m_status;
    private final String m_statusDescription;
    private final List m_headers;
    private final HTTPInputStream m_body;
    private InputStream m_stream;
    private IResponseEntity m_entity;
    private boolean m_decoded;

    /**
     * @param headers {name, value} pairs in the order received
     * @param body the raw body, null if the response has none
     * @param stream the body as the reader sees it (decoded), null if there is none
     */
    HTTPResponse(IRequest request, String statusLine, List headers, HTTPInputStream body, InputStream stream)
        throws HTTPException {
        m_request = request;
        m_statusLine = statusLine;
        String[] parts = statusLine.trim().split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
            throw new HTTPException("Invalid status line: " + statusLine);
        }
        try {
            m_status = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new HTTPException("Invalid status line: " + statusLine);
        }
        m_statusDescription = parts.length > 2 ? parts[2] : "";
        m_headers = headers;
        m_body = body;
        m_stream = stream;
    }

    /**
     * A response that was not read from a socket, e.g. one part of a multipart response.
     * @param stream the body, null if there is none
     */
    protected HTTPResponse(IRequest request, String statusLine, List headers, InputStream stream) throws HTTPException {
        this(request, statusLine, headers, null, stream);
    }

    /** Marks the body as decoded from a content coding (gzip, deflate). */
    void setDecoded() {
        m_decoded = true;
    }

    public int getStatus() {
        return m_status;
    }

    public String getStatusDescription() {
        return m_statusDescription;
    }

    public String getStatusLine() {
        return m_statusLine;
    }

    public String getHeaderValue(String name) {
        String value = null;
        for (int i = 0; i < m_headers.size(); i++) {
            String[] header = (String[]) m_headers.get(i);
            if (header[0].equalsIgnoreCase(name)) {
                value = value == null ? header[1] : value + ", " + header[1];
            }
        }
        return value;
    }

    /** All values of a header, in the order received. */
    public String[] getHeaderValues(String name) {
        List values = new ArrayList();
        for (int i = 0; i < m_headers.size(); i++) {
            String[] header = (String[]) m_headers.get(i);
            if (header[0].equalsIgnoreCase(name)) {
                values.add(header[1]);
            }
        }
        return (String[]) values.toArray(new String[values.size()]);
    }

    /**
     * The Content-Length header, -1 if absent or if the body was compressed (then the header gives
     * the compressed length).
     */
    public long getContentLength() {
        if (m_decoded) {
            return -1;
        }
        String length = getHeaderValue("Content-Length");
        if (length != null) {
            try {
                return Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public boolean isMultiStatus() {
        return m_status == 207;
    }

    public boolean isContentXML() {
        String type = getHeaderValue("Content-Type");
        return type != null && type.toLowerCase().indexOf("xml") >= 0;
    }

    /** Whether the response has a (non-empty) body. */
    public boolean hasBody() {
        return m_stream != null;
    }

    public IResponseEntity getEntity() {
        return m_entity;
    }

    public void setEntity(IResponseEntity entity) {
        m_entity = entity;
    }

    public String getEntityType() {
        return m_entity == null ? null : m_entity.getEntityType();
    }

    public InputStream getStream() {
        return m_stream;
    }

    /** Replaces the body stream, e.g. by a copy read into memory. */
    public void setStream(InputStream stream) {
        m_stream = stream;
    }

    /**
     * Reads the rest of the body (so the connection can carry the next request) and removes it
     * from the response.
     */
    public void consumeBody() throws IOException {
        if (m_body != null) {
            m_body.drain();
        }
        m_stream = null;
    }

    public IRequest getRequest() {
        return m_request;
    }

    public String toString() {
        return m_statusLine;
    }
}
