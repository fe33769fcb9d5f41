package com.dranero.dtr.client.lib.protocol.entities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A property of a resource with the status the server gave for it (0 if none), the error
 * condition of a failed property and, for DAV:expand-property, the resources the property
 * expands to.
 */
public class PropertyElement extends Element {

    private int m_statusCode;
    private String m_statusDescription;
    private String m_errorCondition;
    private String m_extendedCondition;
    private List m_expandedResources;

    public PropertyElement(String name, String namespaceURI) {
        super(name, namespaceURI);
    }

    public int getStatusCode() {
        return m_statusCode;
    }

    public void setStatusCode(int statusCode) {
        m_statusCode = statusCode;
    }

    public String getStatusDescription() {
        return m_statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        m_statusDescription = statusDescription;
    }

    /** The local name of the DAV:error condition, null if none. */
    public String getErrorCondition() {
        return m_errorCondition;
    }

    public void setErrorCondition(String errorCondition) {
        m_errorCondition = errorCondition;
    }

    /** Free text describing the failure, null if none. */
    public String getExtendedCondition() {
        return m_extendedCondition;
    }

    public void setExtendedCondition(String extendedCondition) {
        m_extendedCondition = extendedCondition;
    }

    public void addExpandedResource(ResourceElement resource) {
        if (m_expandedResources == null) {
            m_expandedResources = new ArrayList();
        }
        m_expandedResources.add(resource);
    }

    public int countExpandedResources() {
        return m_expandedResources == null ? 0 : m_expandedResources.size();
    }

    /** Iterates over the expanded ResourceElements. */
    public Iterator getExpandedResources() {
        return m_expandedResources == null ? new ArrayList(0).iterator() : m_expandedResources.iterator();
    }

    public ResourceElement getExpandedResource(int index) {
        return (ResourceElement) m_expandedResources.get(index);
    }
}
