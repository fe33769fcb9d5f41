package com.dranero.dtr.client.lib.protocol.requests.xcm;

import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * MKPROPAGATIONLIST: creates a propagation list at the path from what is selected in a source
 * workspace. Body:
 * <pre>
 * &lt;XCM:mkpropagationlist&gt;
 *   &lt;XCM:workspace&gt;&lt;D:href&gt;..&lt;/D:href&gt;&lt;/XCM:workspace&gt;
 *   {selection, see Selection}
 * &lt;/XCM:mkpropagationlist&gt;
 * </pre>
 * Answer 201.
 */
public class MkPropagationRequest extends XMLRequest {

    private String m_workspace;
    private final Selection m_selection = new Selection();

    public MkPropagationRequest(String path) {
        super("MKPROPAGATIONLIST", path);
    }

    /** The workspace (href) the propagation list is made from. */
    public void setWorkspace(String workspaceHref) {
        m_workspace = workspaceHref;
    }

    public void selectActivitySet(String[] activityHrefs) {
        m_selection.selectHrefSet("activity-set", activityHrefs);
    }

    public void selectVCRSet(String[] vcrHrefs) {
        m_selection.selectHrefSet("vcr-set", vcrHrefs);
    }

    public void selectVersionSet(String[] versionHrefs) {
        m_selection.selectHrefSet("version-set", versionHrefs);
    }

    public void selectPropagationSet(String[] propagationListHrefs) {
        m_selection.selectHrefSet("propagation-set", propagationListHrefs);
    }

    public void selectPath(String path) {
        m_selection.selectPaths("path", new String[] {path});
    }

    public void selectPaths(String[] paths) {
        m_selection.selectPaths("path", paths);
    }

    public void selectExcludedPath(String path) {
        m_selection.selectPaths("excluded-path", new String[] {path});
    }

    public void selectExcludedPaths(String[] paths) {
        m_selection.selectPaths("excluded-path", paths);
    }

    /** What was integrated in this range (ISO dates; null: open). */
    public void selectIntegrationDate(String from, String to) {
        m_selection.selectRange("integration-date", from, to);
    }

    /** Everything integrated. */
    public void selectIntegrationSequenceRange() {
        m_selection.selectRange("integration-sequence-range", null, null);
    }

    /** What was integrated with sequence number from on. */
    public void selectIntegrationSequenceRange(int from) {
        m_selection.selectRange("integration-sequence-range", Integer.toString(from), null);
    }

    public void selectIntegrationSequenceRange(int from, int to) {
        m_selection.selectRange("integration-sequence-range", Integer.toString(from), Integer.toString(to));
    }

    /** The state at this time (ISO date; null: now). */
    public void selectSnapshot(String date) {
        m_selection.selectSnapshot(date);
    }

    public void selectSnapshotNow() {
        m_selection.selectSnapshot(null);
    }

    protected void writeBody(XMLWriter writer) {
        writer.start("mkpropagationlist", XCM.NAMESPACE);
        DiscardRequest.writeHref(writer, "workspace", m_workspace);
        m_selection.write(writer);
        writer.end();
    }
}
