package com.dranero.dtr.client.lib.protocol.requests.xcm;

import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * EXPORT of a version set with its options in the body:
 * <pre>
 * &lt;XCM:export&gt;
 *   [&lt;XCM:include-history/&gt;] [&lt;XCM:target-repository-id&gt;..&lt;/XCM:target-repository-id&gt;]
 *   [&lt;XCM:segmented-export/&gt;]
 *   &lt;XCM:substitution&gt;&lt;XCM:name&gt;PVC:USER_NAME&lt;/XCM:name&gt;&lt;XCM:value&gt;..&lt;/XCM:value&gt;&lt;/XCM:substitution&gt;*
 * &lt;/XCM:export&gt;
 * </pre>
 * The answer 200 carries the exported blob as body, or, for a segmented export, the working
 * propagatable in the Location header.
 */
public class ExportRequest2 extends XMLRequest {

    private boolean m_includeHistory;
    private String m_targetRepositoryID;
    private boolean m_segmented;
    private final List m_substitutions = new ArrayList();

    public ExportRequest2(String path) {
        super("EXPORT", path);
    }

    public void includeHistory() {
        m_includeHistory = true;
    }

    /** The repository the export is meant for (relocation). */
    public void setTargetRepositoryID(String repositoryID) {
        m_targetRepositoryID = repositoryID;
    }

    /** The client can fetch the blob in segments. */
    public void handleSegmentedExport() {
        m_segmented = true;
    }

    /** Replaces a value in the export (e.g. "PVC:USER_NAME") by another one. */
    public void addSubstitutionMapping(String name, String value) {
        m_substitutions.add(new String[] {name, value});
    }

    protected void writeBody(XMLWriter writer) {
        writer.start("export", XCM.NAMESPACE);
        if (m_includeHistory) {
            writer.empty("include-history", XCM.NAMESPACE);
        }
        writer.element("target-repository-id", XCM.NAMESPACE, m_targetRepositoryID);
        if (m_segmented) {
            writer.empty("segmented-export", XCM.NAMESPACE);
        }
        for (int i = 0; i < m_substitutions.size(); i++) {
            String[] substitution = (String[]) m_substitutions.get(i);
            writer.start("substitution", XCM.NAMESPACE);
            writer.element("name", XCM.NAMESPACE, substitution[0]);
            writer.element("value", XCM.NAMESPACE, substitution[1]);
            writer.end();
        }
        writer.end();
    }
}
