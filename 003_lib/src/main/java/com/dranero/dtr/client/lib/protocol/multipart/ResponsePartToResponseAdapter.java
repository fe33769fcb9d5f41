package com.dranero.dtr.client.lib.protocol.multipart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.HTTPException;
import com.dranero.dtr.client.lib.protocol.HTTPResponse;
import com.dranero.dtr.client.lib.protocol.IRequest;

/**
 * The response carried by one part (Content-Type: application/http) of a multipart response:
 * the status line, headers and body of an embedded HTTP response, with the Content-ID of the part.
 * To parse its body into an entity the way the embedded request does, pass it to
 * RequestBase.handleResponse(adapter, true) of that request.
 */
public class ResponsePartToResponseAdapter extends HTTPResponse {

    private final String m_contentId;

    private ResponsePartToResponseAdapter(String contentId, IRequest request, String statusLine, List headers, InputStream body)
        throws HTTPException {
        super(request, statusLine, headers, body);
        m_contentId = contentId;
    }

    /**
     * Reads the embedded response of a part.
     * @param request the request the part answers, may be null
     */
    public static ResponsePartToResponseAdapter create(MultiPartReader.Part part, IRequest request) throws HTTPException {
        byte[] content = part.getContent();
        int pos = 0;
        String statusLine = null;
        List headers = new ArrayList();
        while (true) {
            int end = pos;
            while (end < content.length && content[end] != '\n') {
                end++;
            }
            if (pos >= content.length && statusLine == null) {
                throw new HTTPException("response part " + part.getContentID() + " has no status line");
            }
            int lineEnd = end > pos && content[end - 1] == '\r' ? end - 1 : end;
            String line = new String(content, pos, lineEnd - pos, java.nio.charset.StandardCharsets.ISO_8859_1);
            pos = Math.min(end + 1, content.length);
            if (statusLine == null) {
                if (line.length() > 0) {
                    statusLine = line;
                }
                continue;
            }
            if (line.length() == 0) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
            }
            if (end >= content.length) {
                break;
            }
        }
        int length = content.length - pos;
        for (int i = 0; i < headers.size(); i++) {
            String[] header = (String[]) headers.get(i);
            if ("Content-Length".equalsIgnoreCase(header[0])) {
                try {
                    length = Math.min(length, Integer.parseInt(header[1]));
                } catch (NumberFormatException e) {
                    throw new HTTPException("invalid Content-Length in response part: " + header[1]);
                }
            }
        }
        InputStream body = length > 0 ? new ByteArrayInputStream(content, pos, length) : null;
        return new ResponsePartToResponseAdapter(part.getContentID(), request, statusLine, headers, body);
    }

    /** The Content-ID of the part, the ID the embedded request was sent with. */
    public String getContentID() {
        return m_contentId;
    }

    /** The body stays in memory, there is nothing to drain. */
    public void consumeBody() throws IOException {
        setStream(null);
    }
}
