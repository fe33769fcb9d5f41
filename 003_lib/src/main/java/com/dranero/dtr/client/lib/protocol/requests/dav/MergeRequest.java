package com.dranero.dtr.client.lib.protocol.requests.dav;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * MERGE (RFC 3253) of the source (a version, activity or workspace) into the resource at the
 * path: DAV:source, DAV:no-auto-merge, DAV:no-checkout and DAV:checkin-activity as set. The
 * answer is a multistatus of the merged resources.
 */
public class MergeRequest extends XMLRequest {

    private final String m_source;
    private boolean m_checkinActivity;
    private boolean m_noAutoMerge;
    private boolean m_noCheckout;

    /**
     * @param path the encoded path of the merge target
     * @param sourcePath the encoded path of the merge source
     */
    public MergeRequest(String path, String sourcePath) {
        super("MERGE", path);
        m_source = sourcePath;
    }

    /** Checks in the activity of the source after the merge. */
    public void checkinActivity(boolean checkinActivity) {
        m_checkinActivity = checkinActivity;
    }

    /** Fails where a merge would be needed instead of checking out for it (DAV:no-auto-merge). */
    public void prohibitAutoMerge(boolean prohibit) {
        m_noAutoMerge = prohibit;
    }

    /** Does not check out resources for the merge (DAV:no-checkout). */
    public void prohibitAutoCheckout(boolean prohibit) {
        m_noCheckout = prohibit;
    }

    protected void writeBody(XMLWriter writer) {
        writer.start("merge", DAV.NAMESPACE);
        writer.start("source", DAV.NAMESPACE).href(m_source).end();
        if (m_noAutoMerge) {
            writer.empty("no-auto-merge", DAV.NAMESPACE);
        }
        if (m_noCheckout) {
            writer.empty("no-checkout", DAV.NAMESPACE);
        }
        if (m_checkinActivity) {
            writer.empty("checkin-activity", DAV.NAMESPACE);
        }
        writer.end();
    }
}
