/*
 * Holds the entries of a parsed merge-preview report as the Elements themselves, in document
 * order, together with a content type and length that the caller sets later.
 */
package com.dranero.dtr.client.lib.protocol.entities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.IResponseEntity;

/**
 * The body of a DAV:merge-preview report (RFC 3253 section 11.2): its entries
 * (DAV:update-preview, DAV:conflict-preview, DAV:ignore-preview elements) as Elements.
 */
public class MergePreviewEntity implements IResponseEntity {

    public static final String ENTITY_TYPE = "MergePreviewEntity";

    private final List m_entries = new ArrayList();
    private String m_contentType;
    /**
     * Stays -1 until setContentLength is called.
     */
    private long m_contentLength = -1;

    /** Interprets a parsed DAV:merge-preview-report element. */
    public MergePreviewEntity(Element report) {
        // Every child is kept, whatever its name; the elements are not copied or relinked, so each
        // one still carries its own children.
        Element child = report.firstChild();
        while (child != null) {
            Element next = child.next();
            m_entries.add(child);
            child = next;
        }
    }

    public String getEntityType() {
        return ENTITY_TYPE;
    }

    /** Iterates over the entries (Elements). */
    public Iterator getResources() {
        return m_entries.iterator();
    }

    /**
     * Counts every kept child, not only the three preview kinds.
     */
    public int countResources() {
        return m_entries.size();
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
