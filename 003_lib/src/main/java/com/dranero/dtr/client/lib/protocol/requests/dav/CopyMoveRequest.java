package com.dranero.dtr.client.lib.protocol.requests.dav;

import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * What COPY and MOVE (RFC 4918, sections 9.8 and 9.9) share: the Destination and Overwrite
 * headers and the DAV:propertybehavior body (RFC 2518, section 12.12): DAV:omit, or
 * DAV:keepalive with "*" or with the URIs (namespace + local name) of the listed properties.
 */
abstract class CopyMoveRequest extends XMLRequest {

    private PropertyBehavior m_behavior = PropertyBehavior.NONE;
    /** Qualified names of the properties to keep alive. */
    private final List m_keepAlive = new ArrayList();

    CopyMoveRequest(String method, String sourcePath, String targetPath) {
        super(method, sourcePath);
        setHeader("Destination", targetPath);
    }

    public void setOverwrite(boolean overwrite) {
        setHeader("Overwrite", overwrite ? "T" : "F");
    }

    public void setPropertyBehavior(PropertyBehavior behavior) {
        m_behavior = behavior == null ? PropertyBehavior.NONE : behavior;
    }

    /** Names ("prefix:local") of the properties to keep alive with PropertyBehavior.KEEP_ALIVE. */
    public void addKeepAliveProperty(String[] properties) {
        for (int i = 0; i < properties.length; i++) {
            m_keepAlive.add(properties[i]);
        }
    }

    protected void writeBody(XMLWriter writer) {
        if (m_behavior == PropertyBehavior.NONE) {
            return;
        }
        writer.start("propertybehavior", DAV.NAMESPACE);
        if (m_behavior == PropertyBehavior.KEEP_ALIVE) {
            writer.start("keepalive", DAV.NAMESPACE);
            if (m_keepAlive.isEmpty()) {
                writer.text("*");
            } else {
                for (int i = 0; i < m_keepAlive.size(); i++) {
                    String name = (String) m_keepAlive.get(i);
                    String namespace = getNamespaceURI(name);
                    writer.href((namespace != null ? namespace : "") + Element.localName(name));
                }
            }
            writer.end();
        } else {
            writer.empty(m_behavior.getElementName(), DAV.NAMESPACE);
        }
        writer.end();
    }
}
