package com.dranero.dtr.client.lib.protocol.requests.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.dranero.dtr.client.lib.protocol.HTTPException;
import com.dranero.dtr.client.lib.protocol.HTTPResponse;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.IResponseEntity;
import com.dranero.dtr.client.lib.protocol.entities.ContentEntity;
import com.dranero.dtr.client.lib.protocol.requests.RequestBase;

/**
 * GET (RFC 4918, section 9.4) of the content of a resource. The content of a successful answer
 * is never parsed: it is copied to the output stream given, or else left in
 * IResponse.getStream(). The entity (a ContentEntity) gives its type and length; the ETag is read
 * from the response.
 */
public class GetRequest extends RequestBase {

    private final OutputStream m_out;

    public GetRequest(String path) {
        this(path, null);
    }

    /**
     * @param out receives the content of a successful answer; it is not closed
     */
    public GetRequest(String path, OutputStream out) {
        super("GET", path);
        m_out = out;
    }

    protected IResponseEntity readEntity(HTTPResponse response, InputStream body) throws IOException, HTTPException {
        if (response.getStatus() < 200 || response.getStatus() >= 300) {
            return super.readEntity(response, body);
        }
        String contentType = response.getHeaderValue("Content-Type");
        if (m_out == null) {
            return new ContentEntity(contentType, response.getContentLength());
        }
        long length = 0;
        try {
            byte[] buffer = new byte[8192];
            for (int read; (read = body.read(buffer)) >= 0;) {
                m_out.write(buffer, 0, read);
                length += read;
            }
        } finally {
            response.consumeBody();
        }
        return new ContentEntity(contentType, length);
    }

    /** An empty content (no body at all) also gets its ContentEntity, of length 0. */
    protected void responseReceived(IResponse response) throws IOException, HTTPException {
        if (response.getEntity() == null && response.getStatus() >= 200 && response.getStatus() < 300
            && response instanceof HTTPResponse && !((HTTPResponse) response).hasBody()) {
            ((HTTPResponse) response).setEntity(new ContentEntity(response.getHeaderValue("Content-Type"), 0));
        }
    }
}
