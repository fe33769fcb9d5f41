package com.dranero.dtr.client.lib.protocol.entities;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.IResponseEntity;

/**
 * A DAV:error body (RFC 4918 section 16). The error condition is the local name of the first
 * child element, e.g. "name-conflict" for
 * <pre>&lt;D:error&gt;&lt;D:name-conflict/&gt;&lt;/D:error&gt;</pre>
 * The extended condition is free text: the value of a child named "extended-condition" (any
 * namespace), else of DAV:responsedescription.
 */
public class ErrorEntity implements IResponseEntity {

    public static final String ENTITY_TYPE = "ErrorEntity";

    private final String m_errorCondition;
    private final String m_extendedCondition;
    private final Element m_error;
    private String m_contentType;
    private long m_contentLength = -1;

    /** Interprets a parsed DAV:error element. */
    public ErrorEntity(Element error) {
        m_error = error;
        m_errorCondition = conditionOf(error);
        m_extendedCondition = extendedConditionOf(error);
    }

    public ErrorEntity(String errorCondition, String extendedCondition) {
        m_error = null;
        m_errorCondition = errorCondition;
        m_extendedCondition = extendedCondition;
    }

    /** Returns the condition name of a DAV:error element, null if it has none. */
    public static String conditionOf(Element error) {
        for (Element child = error.firstChild(); child != null; child = child.next()) {
            if (!isDescription(child)) {
                return child.getName();
            }
        }
        return null;
    }

    /** Returns the free text of a DAV:error element, null if it has none. */
    public static String extendedConditionOf(Element error) {
        Element extended = error.getChild("extended-condition", null);
        if (extended != null) {
            return extended.getValue();
        }
        Element description = error.getChild("responsedescription", DAV.NAMESPACE);
        return description != null ? description.getValue() : null;
    }

    private static boolean isDescription(Element child) {
        return "extended-condition".equals(child.getName()) || child.is("responsedescription", DAV.NAMESPACE);
    }

    public String getEntityType() {
        return ENTITY_TYPE;
    }

    public String getErrorCondition() {
        return m_errorCondition;
    }

    public String getExtendedCondition() {
        return m_extendedCondition;
    }

    /** The parsed DAV:error element, null if the entity was not parsed. */
    public Element getErrorElement() {
        return m_error;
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

    public String toString() {
        return "error " + m_errorCondition + (m_extendedCondition != null ? ": " + m_extendedCondition : "");
    }
}
