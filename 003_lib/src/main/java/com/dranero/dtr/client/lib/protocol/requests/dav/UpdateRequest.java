package com.dranero.dtr.client.lib.protocol.requests.dav;

import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * UPDATE (RFC 3253): makes the version-controlled resource select the given
 * version (DAV:version); the properties added with addPropertyGet are asked for (DAV:prop) in the
 * multistatus answer.
 */
public class UpdateRequest extends XMLRequest {

    private final String m_version;
    private final List m_properties = new ArrayList();

    /**
     * @param versionPath the encoded path of the version to select
     */
    public UpdateRequest(String path, String versionPath) {
        super("UPDATE", path);
        m_version = versionPath;
    }

    /** Asks for a property by its qualified name ("prefix:local"). */
    public void addPropertyGet(String qualifiedName) {
        m_properties.add(qualifiedName);
    }

    protected void writeBody(XMLWriter writer) {
        writer.start("update", DAV.NAMESPACE);
        writer.start("version", DAV.NAMESPACE).href(m_version).end();
        if (!m_properties.isEmpty()) {
            writer.start("prop", DAV.NAMESPACE);
            for (int i = 0; i < m_properties.size(); i++) {
                String name = (String) m_properties.get(i);
                writer.empty(Element.localName(name), getNamespaceURI(name));
            }
            writer.end();
        }
        writer.end();
    }
}
