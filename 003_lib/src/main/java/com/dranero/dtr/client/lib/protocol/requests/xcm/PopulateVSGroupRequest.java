/*
 * Builds a POPULATEVSGROUP request whose body lists every href added through addVersionSet, in the
 * order added, each wrapped in a version-set element by the href helper that DiscardRequest also
 * uses. All hrefs must be added before the body is written.
 */
package com.dranero.dtr.client.lib.protocol.requests.xcm;

import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * POPULATEVSGROUP: adds version sets to the version set group at the path. Body
 * &lt;XCM:populatevsgroup&gt; &lt;XCM:version-set&gt;&lt;D:href&gt;..&lt;/D:href&gt;&lt;/XCM:version-set&gt;* &lt;/XCM:populatevsgroup&gt;;
 * answer 200.
 */
public class PopulateVSGroupRequest extends XMLRequest {

    /**
     * Raw list of href strings in insertion order; duplicates are kept, and writeBody casts each
     * entry back to String.
     */
    private final List m_versionSets = new ArrayList();

    public PopulateVSGroupRequest(String path) {
        super("POPULATEVSGROUP", path);
    }

    public void addVersionSet(String versionSetHref) {
        m_versionSets.add(versionSetHref);
    }

    protected void writeBody(XMLWriter writer) {
        writer.start("populatevsgroup", XCM.NAMESPACE);
        // With no version sets added, only the populatevsgroup element itself is written, with no
        // children.
        for (int i = 0; i < m_versionSets.size(); i++) {
            DiscardRequest.writeHref(writer, "version-set", (String) m_versionSets.get(i));
        }
        writer.end();
    }
}
