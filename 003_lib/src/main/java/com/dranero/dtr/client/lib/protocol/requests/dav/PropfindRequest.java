package com.dranero.dtr.client.lib.protocol.requests.dav;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * PROPFIND (RFC 4918, section 9.1). The body names the properties added with addPropertyGet
 * (DAV:prop); with PropfindOption.PROPERTY_NAMES it asks for the property names (DAV:propname),
 * and with neither it asks for all properties (DAV:allprop). The answer is a multistatus whose
 * resources are read back with getResource, getResources and countResources.
 */
public class PropfindRequest extends XMLRequest {

    /** The requested properties as {name, namespace URI or null}. */
    private final List m_properties = new ArrayList();
    private PropfindOption m_option;

    public PropfindRequest(String path) {
        super("PROPFIND", path);
    }

    public PropfindRequest(String path, Depth depth) {
        this(path);
        setDepth(depth);
    }

    public void setDepth(Depth depth) {
        setHeader("Depth", depth == null ? null : depth.getValue());
    }

    public void setOption(PropfindOption option) {
        m_option = option;
    }

    /**
     * Asks for a property; the namespace of a "prefix:local" name is resolved through the
     * namespaces added with addNamespace (DAV and XCM are known), a name without prefix is a
     * DAV: property.
     */
    public void addPropertyGet(String qualifiedName) {
        m_properties.add(new String[] {qualifiedName, null});
    }

    public void addPropertyGet(String propertyName, String namespaceURI) {
        m_properties.add(new String[] {propertyName, namespaceURI});
    }

    /**
     * Forgets the requested properties, the option and the path, so that the request can be
     * filled again.
     */
    public void clear() {
        m_properties.clear();
        m_option = null;
        setPath("");
    }

    public ResourceElement getResource(int index) {
        return getMultiStatusResource(index);
    }

    /** The resources of the multistatus answer, null if there is none. */
    public Iterator getResources() {
        MultiStatusEntity entity = getMultiStatusEntity();
        return entity == null ? null : entity.getResources();
    }

    public int countResources() {
        MultiStatusEntity entity = getMultiStatusEntity();
        return entity == null ? 0 : entity.countResources();
    }

    protected void writeBody(XMLWriter writer) {
        writer.start("propfind", DAV.NAMESPACE);
        if (m_option != null) {
            writer.empty(m_option.getElementName(), DAV.NAMESPACE);
        } else if (m_properties.isEmpty()) {
            writer.empty("allprop", DAV.NAMESPACE);
        } else {
            writer.start("prop", DAV.NAMESPACE);
            for (int i = 0; i < m_properties.size(); i++) {
                String[] property = (String[]) m_properties.get(i);
                String namespace = property[1] != null ? property[1] : getNamespaceURI(property[0]);
                writer.empty(Element.localName(property[0]), namespace);
            }
            writer.end();
        }
        writer.end();
    }
}
