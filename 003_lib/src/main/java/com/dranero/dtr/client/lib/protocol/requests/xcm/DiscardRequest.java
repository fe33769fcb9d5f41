package com.dranero.dtr.client.lib.protocol.requests.xcm;

import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * DISCARD: discards a version of an activity, so the given discard target (its predecessor)
 * becomes active again in the target workspace; after {@link #undoDiscard()} it undoes such a
 * discard. Body:
 * <pre>
 * &lt;XCM:discard&gt;   (&lt;XCM:undo-discard&gt; after undoDiscard())
 *   &lt;XCM:discard-target&gt;&lt;D:href&gt;..&lt;/D:href&gt;&lt;/XCM:discard-target&gt;
 *   &lt;XCM:activity&gt;&lt;D:href&gt;..&lt;/D:href&gt;&lt;/XCM:activity&gt;
 *   [&lt;XCM:target-workspace&gt;&lt;D:href&gt;..&lt;/D:href&gt;&lt;/XCM:target-workspace&gt;]
 * &lt;/XCM:discard&gt;
 * </pre>
 */
public class DiscardRequest extends XMLRequest {

    private final String m_discardTarget;
    private final String m_activity;
    private final String m_targetWorkspace;
    private boolean m_undo;

    /**
     * @param path the encoded path of the version discarded
     * @param discardTargetHref the version that becomes active instead
     * @param activityHref the activity the version belongs to
     * @param targetWorkspaceHref the workspace concerned, null if none
     */
    public DiscardRequest(String path, String discardTargetHref, String activityHref, String targetWorkspaceHref) {
        super("DISCARD", path);
        m_discardTarget = discardTargetHref;
        m_activity = activityHref;
        m_targetWorkspace = targetWorkspaceHref;
    }

    /** Turns the request into one that undoes the discard. */
    public void undoDiscard() {
        m_undo = true;
    }

    protected void writeBody(XMLWriter writer) {
        writer.start(m_undo ? "undo-discard" : "discard", XCM.NAMESPACE);
        writeHref(writer, "discard-target", m_discardTarget);
        writeHref(writer, "activity", m_activity);
        writeHref(writer, "target-workspace", m_targetWorkspace);
        writer.end();
    }

    /** Writes &lt;XCM:name&gt;&lt;D:href&gt;href&lt;/D:href&gt;&lt;/XCM:name&gt;, nothing if href is null. */
    static void writeHref(XMLWriter writer, String name, String href) {
        if (href != null) {
            writer.start(name, XCM.NAMESPACE).href(href).end();
        }
    }
}
