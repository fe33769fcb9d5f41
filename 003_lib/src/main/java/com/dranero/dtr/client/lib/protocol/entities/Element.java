package com.dranero.dtr.client.lib.protocol.entities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.XCM;

/**
 * A node of an XML tree: name, namespace, text value and child elements linked as siblings
 * (firstChild(), next()). Names are given either as local name ("href") or as qualified
 * name "prefix:local" ("DAV:href"); getName() always returns the local name and
 * getQualifiedName() the name with the prefix "DAV" for the DAV: namespace, "XCM" for the
 * XCM namespace and the given (or parsed) prefix otherwise.
 */
public class Element {

    private final String m_name;
    private final String m_prefix;
    private final String m_namespaceURI;
    private String m_value;
    private Element m_parent;
    private Element m_firstChild;
    private Element m_lastChild;
    private Element m_next;
    private int m_childCount;

    /**
     * @param name the local or qualified ("prefix:local") name
     * @param namespaceURI the namespace URI, may be null
     */
    public Element(String name, String namespaceURI) {
        int colon = name.indexOf(':');
        if (colon >= 0) {
            m_prefix = name.substring(0, colon);
            m_name = name.substring(colon + 1);
        } else {
            m_prefix = null;
            m_name = name;
        }
        m_namespaceURI = namespaceURI;
    }

    public Element(String name, String namespaceURI, String value) {
        this(name, namespaceURI);
        m_value = value;
    }

    /**
     * Returns the prefix property names of a namespace carry: "DAV" for "DAV:", "XCM" for the XCM
     * namespace, null for any other namespace.
     */
    public static String getStandardPrefix(String namespaceURI) {
        if (DAV.NAMESPACE.equals(namespaceURI)) {
            return "DAV";
        }
        if (XCM.NAMESPACE.equals(namespaceURI)) {
            return "XCM";
        }
        return null;
    }

    /**
     * Returns the namespace of a standard prefix ("DAV", "XCM"), null for any other prefix.
     */
    public static String getStandardNamespace(String prefix) {
        if ("DAV".equals(prefix)) {
            return DAV.NAMESPACE;
        }
        if ("XCM".equals(prefix)) {
            return XCM.NAMESPACE;
        }
        return null;
    }

    /** Returns the local part of a name that may be qualified. */
    public static String localName(String name) {
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    /** The local name. */
    public String getName() {
        return m_name;
    }

    public String getNamespaceURI() {
        return m_namespaceURI;
    }

    /** The prefix of the qualified name, null if the element has none. */
    public String getPrefix() {
        String prefix = getStandardPrefix(m_namespaceURI);
        return prefix != null ? prefix : m_prefix;
    }

    /** The name "prefix:local", or the local name if the element has no prefix. */
    public String getQualifiedName() {
        String prefix = getPrefix();
        return prefix != null ? prefix + ':' + m_name : m_name;
    }

    /** The text of the element, null if it has none. */
    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        m_value = value;
    }

    public Element getParent() {
        return m_parent;
    }

    public Element firstChild() {
        return m_firstChild;
    }

    public Element next() {
        return m_next;
    }

    public int countChildren() {
        return m_childCount;
    }

    /** Appends a child and returns it. */
    public Element addChild(Element child) {
        child.m_parent = this;
        child.m_next = null;
        if (m_lastChild == null) {
            m_firstChild = child;
        } else {
            m_lastChild.m_next = child;
        }
        m_lastChild = child;
        m_childCount++;
        return child;
    }

    /** Iterates over the children. */
    public Iterator getChildren() {
        List children = new ArrayList(m_childCount);
        for (Element child = m_firstChild; child != null; child = child.m_next) {
            children.add(child);
        }
        return children.iterator();
    }

    /** The values of all children, in order. */
    public String[] getChildValues() {
        String[] values = new String[m_childCount];
        int i = 0;
        for (Element child = m_firstChild; child != null; child = child.m_next) {
            values[i++] = child.getValue();
        }
        return values;
    }

    /**
     * Returns the first child with the given name and namespace.
     * @param name local or qualified name
     * @param namespaceURI the namespace, null to match any
     */
    public Element getChild(String name, String namespaceURI) {
        String local = localName(name);
        for (Element child = m_firstChild; child != null; child = child.m_next) {
            if (local.equals(child.m_name)
                && (namespaceURI == null || namespaceURI.equals(child.m_namespaceURI))) {
                return child;
            }
        }
        return null;
    }

    /** Whether the element has the given local name and namespace. */
    public boolean is(String localName, String namespaceURI) {
        return m_name.equals(localName)
            && (namespaceURI == null ? m_namespaceURI == null : namespaceURI.equals(m_namespaceURI));
    }

    public String toString() {
        return getQualifiedName() + (m_value != null ? "=" + m_value : "")
            + (m_childCount > 0 ? "[" + m_childCount + " children]" : "");
    }
}
