package com.dranero.dtr.client.lib.protocol.entities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.DAV;

/**
 * One DAV:response of a multistatus: the href(s) of a resource, its status (-1 if the
 * response gave none), error condition, collisions and its properties. The properties are the
 * children of this element, so getChild(name, namespace) finds a property.
 */
public class ResourceElement extends Element {

    private List m_paths = new ArrayList(1);
    private int m_statusCode = -1;
    private String m_statusDescription;
    private String m_errorCondition;
    private String m_extendedCondition;
    private List m_collisions;

    public ResourceElement() {
        super("response", DAV.NAMESPACE);
    }

    public ResourceElement(String path) {
        this();
        addPath(path);
    }

    /** The (encoded) path of the resource, the first href of the response. */
    public String getPath() {
        return m_paths.isEmpty() ? null : (String) m_paths.get(0);
    }

    public void addPath(String path) {
        m_paths.add(path);
    }

    /** Iterates over all hrefs (Strings) of the response. */
    public Iterator getPaths() {
        return m_paths.iterator();
    }

    public int countPaths() {
        return m_paths.size();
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

    public String getErrorCondition() {
        return m_errorCondition;
    }

    public void setErrorCondition(String errorCondition) {
        m_errorCondition = errorCondition;
    }

    public String getExtendedCondition() {
        return m_extendedCondition;
    }

    public void setExtendedCondition(String extendedCondition) {
        m_extendedCondition = extendedCondition;
    }

    public void addProperty(PropertyElement property) {
        addChild(property);
    }

    /** Iterates over the PropertyElements. */
    public Iterator getProperties() {
        List properties = new ArrayList(countChildren());
        for (Element child = firstChild(); child != null; child = child.next()) {
            if (child instanceof PropertyElement) {
                properties.add(child);
            }
        }
        return properties.iterator();
    }

    public int countProperties() {
        int count = 0;
        for (Element child = firstChild(); child != null; child = child.next()) {
            if (child instanceof PropertyElement) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a property by name: "prefix:local" with the prefix DAV or XCM, or a local name of
     * the DAV namespace. A name with another prefix matches a property of that prefix, else one
     * of the same local name outside the DAV and XCM namespaces.
     */
    public PropertyElement getProperty(String name) {
        int colon = name.indexOf(':');
        String prefix = colon >= 0 ? name.substring(0, colon) : "DAV";
        String local = name.substring(colon + 1);
        String namespace = getStandardNamespace(prefix);
        PropertyElement sameLocalName = null;
        for (Element child = firstChild(); child != null; child = child.next()) {
            if (!(child instanceof PropertyElement) || !local.equals(child.getName())) {
                continue;
            }
            if (namespace != null ? namespace.equals(child.getNamespaceURI()) : prefix.equals(child.getPrefix())) {
                return (PropertyElement) child;
            }
            if (namespace == null && getStandardPrefix(child.getNamespaceURI()) == null && sameLocalName == null) {
                // the server may use another prefix for the namespace
                sameLocalName = (PropertyElement) child;
            }
        }
        return sameLocalName;
    }

    /**
     * Returns a property by its (local or qualified) name and namespace URI.
     */
    public PropertyElement getProperty(String name, String namespaceURI) {
        String local = localName(name);
        for (Element child = firstChild(); child != null; child = child.next()) {
            if (child instanceof PropertyElement && local.equals(child.getName())
                && (namespaceURI == null || namespaceURI.equals(child.getNamespaceURI()))) {
                return (PropertyElement) child;
            }
        }
        return null;
    }

    public void addCollision(Collision collision) {
        if (m_collisions == null) {
            m_collisions = new ArrayList();
        }
        m_collisions.add(collision);
    }

    /** Iterates over the Collisions reported for the resource. */
    public Iterator getCollisions() {
        return m_collisions == null ? new ArrayList(0).iterator() : m_collisions.iterator();
    }

    public String toString() {
        return "response " + m_paths + " " + m_statusCode + " " + countProperties() + " properties";
    }
}
