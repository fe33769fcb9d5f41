package com.dranero.dtr.client.lib.protocol.requests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

/**
 * Writes an XML document (UTF-8) element by element. Namespaces are declared on the first
 * element that uses them: prefix "D" for DAV:, "XCM" for the XCM namespace, the prefix passed to
 * {@link #declareNamespace} for others, else a generated one.
 * <pre>
 * XMLWriter w = new XMLWriter();
 * w.start("propfind", DAV.NAMESPACE).start("prop", DAV.NAMESPACE);
 * w.empty("displayname", DAV.NAMESPACE);
 * w.end().end();
 * String body = w.toString();
 * </pre>
 */
public class XMLWriter {

    private final StringBuffer m_buf = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    /** Open elements: for each, the qualified name and the namespaces it declared. */
    private final List m_open = new ArrayList();
    /** Namespace URI to prefix of the namespaces declared by open elements. */
    private final Map m_inScope = new HashMap();
    /** Preferred prefixes given by declareNamespace (URI to prefix). */
    private final Map m_preferred = new HashMap();
    private boolean m_startTagOpen;
    private boolean m_empty = true;
    private int m_generated;

    /** Sets the prefix used when the namespace is declared. */
    public void declareNamespace(String prefix, String namespaceURI) {
        if (prefix != null && namespaceURI != null && !DAV.NAMESPACE.equals(namespaceURI)) {
            m_preferred.put(namespaceURI, prefix);
        }
    }

    /** Whether nothing was written yet. */
    public boolean isEmpty() {
        return m_empty;
    }

    /** Opens an element. */
    public XMLWriter start(String localName, String namespaceURI) {
        closeStartTag();
        m_empty = false;
        String name = Element.localName(localName);
        List declared = new ArrayList(1);
        String qname = name;
        if (namespaceURI != null) {
            String prefix = (String) m_inScope.get(namespaceURI);
            if (prefix == null) {
                prefix = choosePrefix(namespaceURI);
                declared.add(namespaceURI);
                m_inScope.put(namespaceURI, prefix);
            }
            qname = prefix + ':' + name;
        }
        m_buf.append('<').append(qname);
        for (int i = 0; i < declared.size(); i++) {
            String uri = (String) declared.get(i);
            m_buf.append(" xmlns:").append(m_inScope.get(uri)).append("=\"").append(Encoder.encodeXml(uri)).append('"');
        }
        m_open.add(new Object[] {qname, declared});
        m_startTagOpen = true;
        return this;
    }

    /** Writes escaped text into the current element. */
    public XMLWriter text(String text) {
        closeStartTag();
        if (text != null) {
            m_buf.append(Encoder.encodeXml(text));
        }
        return this;
    }

    /** Closes the element opened last. */
    public XMLWriter end() {
        Object[] open = (Object[]) m_open.remove(m_open.size() - 1);
        if (m_startTagOpen) {
            m_buf.append("/>");
            m_startTagOpen = false;
        } else {
            m_buf.append("</").append(open[0]).append('>');
        }
        List declared = (List) open[1];
        for (int i = 0; i < declared.size(); i++) {
            m_inScope.remove(declared.get(i));
        }
        return this;
    }

    /** Writes an empty element. */
    public XMLWriter empty(String localName, String namespaceURI) {
        return start(localName, namespaceURI).end();
    }

    /** Writes an element with text content; no element if text is null. */
    public XMLWriter element(String localName, String namespaceURI, String text) {
        if (text == null) {
            return this;
        }
        return start(localName, namespaceURI).text(text).end();
    }

    /** Writes a DAV:href element. */
    public XMLWriter href(String href) {
        return element("href", DAV.NAMESPACE, href);
    }

    /** Writes an Element tree: the element, its value and its children. */
    public XMLWriter element(Element element) {
        if (element.getPrefix() != null && element.getNamespaceURI() != null
            && !m_preferred.containsKey(element.getNamespaceURI())) {
            declareNamespace(element.getPrefix(), element.getNamespaceURI());
        }
        start(element.getName(), element.getNamespaceURI());
        if (element.getValue() != null) {
            text(element.getValue());
        }
        for (Element child = element.firstChild(); child != null; child = child.next()) {
            element(child);
        }
        return end();
    }

    public String toString() {
        closeStartTag();
        return m_buf.toString();
    }

    private void closeStartTag() {
        if (m_startTagOpen) {
            m_buf.append('>');
            m_startTagOpen = false;
        }
    }

    private String choosePrefix(String namespaceURI) {
        String prefix;
        if (DAV.NAMESPACE.equals(namespaceURI)) {
            prefix = "D";
        } else if (m_preferred.containsKey(namespaceURI)) {
            prefix = (String) m_preferred.get(namespaceURI);
        } else if (XCM.NAMESPACE.equals(namespaceURI)) {
            prefix = "XCM";
        } else {
            prefix = "ns" + (m_generated++);
        }
        // a prefix must not be bound to two namespaces at the same time
        while (m_inScope.containsValue(prefix)) {
            prefix = "ns" + (m_generated++);
        }
        return prefix;
    }
}
