package com.dranero.dtr.client.lib.protocol.entities;

import com.dranero.dtr.client.lib.protocol.IResponseEntity;

/**
 * An XML body that is neither a multistatus nor an error, kept as its parsed root element
 * (e.g. the DAV:options-response of OPTIONS or a DAV:checkin-response).
 */
public class XMLEntity implements IResponseEntity {

    public static final String ENTITY_TYPE = "XMLEntity";

    private final Element m_root;
    private String m_contentType;
    private long m_contentLength = -1;

    public XMLEntity(Element root) {
        m_root = root;
    }

    public String getEntityType() {
        return ENTITY_TYPE;
    }

    public Element getRootElement() {
        return m_root;
    }

    public String getContentType() {
        return m_contentType;
    }

    public void setContentType(String contentType) {
        m_contentType = contentType;
    }

    public long getContentLength() {
        return m_contentLength;
    }

    public void setContentLength(long contentLength) {
        m_contentLength = contentLength;
    }
}
