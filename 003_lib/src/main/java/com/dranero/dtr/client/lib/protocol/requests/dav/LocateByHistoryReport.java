package com.dranero.dtr.client.lib.protocol.requests.dav;

import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * The DAV:locate-by-history report (RFC 3253) sent to a collection (e.g. a workspace): the
 * version-controlled resources below it whose version history is the one given
 * (DAV:version-history-set), with the properties asked for (DAV:prop), as multistatus.
 */
public class LocateByHistoryReport extends XMLRequest {

    private final String m_versionHistory;
    private final List m_properties = new ArrayList();

    /**
     * @param path the encoded path of the collection searched
     * @param versionHistoryPath the encoded path of the version history
     */
    public LocateByHistoryReport(String path, String versionHistoryPath) {
        super("REPORT", path);
        m_versionHistory = versionHistoryPath;
    }

    /** Asks for a property by its qualified name ("prefix:local"). */
    public void addPropertyGet(String qualifiedName) {
        m_properties.add(qualifiedName);
    }

    protected void writeBody(XMLWriter writer) {
        writer.start("locate-by-history", DAV.NAMESPACE);
        writer.start("version-history-set", DAV.NAMESPACE).href(m_versionHistory).end();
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
