package com.dranero.dtr.client.lib.protocol.entities;

import com.dranero.dtr.client.lib.protocol.IResponseEntity;

/**
 * A body that is not interpreted (e.g. the content of GET): its type and length. The length is
 * the number of bytes read if the body was copied, else the Content-Length header (-1 if absent).
 */
public class ContentEntity implements IResponseEntity {

    public static final String ENTITY_TYPE = "ContentEntity";

    private final String m_contentType;
    private long m_contentLength;

    public ContentEntity(String contentType, long contentLength) {
        m_contentType = contentType;
        m_contentLength = contentLength;
    }

    public String getEntityType() {
        return ENTITY_TYPE;
    }

    public String getContentType() {
        return m_contentType;
    }

    public long getContentLength() {
        return m_contentLength;
    }

    public void setContentLength(long contentLength) {
        m_contentLength = contentLength;
    }
}
