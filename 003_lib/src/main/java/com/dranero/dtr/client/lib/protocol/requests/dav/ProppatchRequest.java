package com.dranero.dtr.client.lib.protocol.requests.dav;

import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * PROPPATCH (RFC 4918, section 9.2): a DAV:propertyupdate with the DAV:set and DAV:remove
 * instructions in the order they were added. The namespace of a "prefix:local" name is resolved
 * through addNamespace (DAV and XCM are known) unless it is given. The per-property results are
 * read from getResource(0) of the multistatus answer.
 */
public class ProppatchRequest extends XMLRequest {

    /** Instructions in order: {Boolean set, Element property}. */
    private final List m_instructions = new ArrayList();

    public ProppatchRequest(String path) {
        super("PROPPATCH", path);
    }

    /** Sets a property to a text value. */
    public void addPropertySet(String property, String value) {
        addPropertySet(property, value, null);
    }

    public void addPropertySet(String property, String value, String namespaceURI) {
        m_instructions.add(new Object[] {Boolean.TRUE, new String[] {property, value, namespaceURI}});
    }

    /** Sets a property to a structured value: the element with its value and children. */
    public void addPropertySet(Element property) {
        m_instructions.add(new Object[] {Boolean.TRUE, property});
    }

    public void addPropertyRemove(String property) {
        addPropertyRemove(property, null);
    }

    public void addPropertyRemove(String property, String namespaceURI) {
        m_instructions.add(new Object[] {Boolean.FALSE, new String[] {property, null, namespaceURI}});
    }

    public ResourceElement getResource(int index) {
        return getMultiStatusResource(index);
    }

    protected void writeBody(XMLWriter writer) {
        if (m_instructions.isEmpty()) {
            return;
        }
        writer.start("propertyupdate", DAV.NAMESPACE);
        Boolean open = null;
        for (int i = 0; i < m_instructions.size(); i++) {
            Object[] instruction = (Object[]) m_instructions.get(i);
            if (!instruction[0].equals(open)) {
                if (open != null) {
                    writer.end().end();
                }
                open = (Boolean) instruction[0];
                writer.start(open.booleanValue() ? "set" : "remove", DAV.NAMESPACE).start("prop", DAV.NAMESPACE);
            }
            if (instruction[1] instanceof Element) {
                writer.element((Element) instruction[1]);
            } else {
                String[] property = (String[]) instruction[1];
                String namespace = property[2] != null ? property[2] : getNamespaceURI(property[0]);
                writer.start(Element.localName(property[0]), namespace);
                if (property[1] != null) {
                    writer.text(property[1]);
                }
                writer.end();
            }
        }
        writer.end().end().end();
    }
}
