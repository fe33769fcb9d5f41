package com.dranero.dtr.client.lib.protocol.entities;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import com.dranero.dtr.client.lib.protocol.IRequestEntity;

/**
 * A request body given as text, sent in the given character encoding.
 */
public class StringEntity implements IRequestEntity {

    private final String m_contentType;
    private final byte[] m_bytes;

    /**
     * @param contentType the content type without charset, e.g. "text/xml"
     * @param charset the character encoding, e.g. "UTF-8"
     * @param text the body
     */
    public StringEntity(String contentType, String charset, String text) {
        String type = contentType;
        byte[] bytes;
        try {
            bytes = text.getBytes(charset);
            if (type != null && type.indexOf("charset") < 0) {
                type = type + "; charset=" + charset;
            }
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            if (type != null && type.indexOf("charset") < 0) {
                type = type + "; charset=UTF-8";
            }
        }
        m_contentType = type;
        m_bytes = bytes;
    }

    public String getContentType() {
        return m_contentType;
    }

    public long getContentLength() {
        return m_bytes.length;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(m_bytes);
    }

    public boolean isRepeatable() {
        return true;
    }
}
