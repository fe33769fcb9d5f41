package com.dranero.dtr.client.lib.protocol.requests.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.HTTPException;
import com.dranero.dtr.client.lib.protocol.HTTPResponse;
import com.dranero.dtr.client.lib.protocol.IRequestEntity;
import com.dranero.dtr.client.lib.protocol.IResponseEntity;
import com.dranero.dtr.client.lib.protocol.entities.ContentEntity;
import com.dranero.dtr.client.lib.protocol.entities.StringEntity;
import com.dranero.dtr.client.lib.protocol.requests.RequestBase;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

/**
 * POST (RFC 4918, section 9.5) of form parameters (application/x-www-form-urlencoded) to a
 * resource given by its decoded path. The content of a successful answer is written to the file
 * or output stream given, else it is left in IResponse.getStream().
 */
public class PostRequest extends RequestBase {

    private final File m_file;
    private final OutputStream m_out;
    /** {name, value} pairs in the order added. */
    private final List m_parameters = new ArrayList();

    public PostRequest(String decodedPath) {
        this(decodedPath, null, null);
    }

    /**
     * @param file receives the content of a successful answer (it is overwritten)
     */
    public PostRequest(String decodedPath, File file) {
        this(decodedPath, file, null);
    }

    /**
     * @param out receives the content of a successful answer; it is not closed
     */
    public PostRequest(String decodedPath, OutputStream out) {
        this(decodedPath, null, out);
    }

    private PostRequest(String decodedPath, File file, OutputStream out) {
        super("POST", Encoder.encodePath(decodedPath));
        m_file = file;
        m_out = out;
    }

    public void addParameter(String name, String value) {
        m_parameters.add(new String[] {name, value});
    }

    public IRequestEntity getRequestEntity() {
        StringBuffer form = new StringBuffer();
        try {
            for (int i = 0; i < m_parameters.size(); i++) {
                String[] parameter = (String[]) m_parameters.get(i);
                if (i > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(parameter[0], "UTF-8")).append('=');
                if (parameter[1] != null) {
                    form.append(URLEncoder.encode(parameter[1], "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
        return new StringEntity("application/x-www-form-urlencoded", "UTF-8", form.toString());
    }

    protected IResponseEntity readEntity(HTTPResponse response, InputStream body) throws IOException, HTTPException {
        if (response.getStatus() < 200 || response.getStatus() >= 300 || m_file == null && m_out == null) {
            return super.readEntity(response, body);
        }
        OutputStream out = m_out != null ? m_out : new FileOutputStream(m_file);
        long length = 0;
        try {
            byte[] buffer = new byte[8192];
            for (int read; (read = body.read(buffer)) >= 0;) {
                out.write(buffer, 0, read);
                length += read;
            }
        } finally {
            response.consumeBody();
            if (m_out == null) {
                out.close();
            }
        }
        return new ContentEntity(response.getHeaderValue("Content-Type"), length);
    }
}
