package com.dranero.dtr.client.lib.protocol.requests.xcm;

import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * INTEGRATE: integrates a version set (an activity, a propagation list, ...) into a workspace.
 * Body:
 * <pre>
 * &lt;XCM:integrate&gt;
 *   &lt;XCM:source&gt;&lt;D:href&gt;..&lt;/D:href&gt;&lt;/XCM:source&gt;
 *   [&lt;XCM:keep-active-versions/&gt;] [&lt;XCM:force-integrated-versions/&gt;] [&lt;XCM:preview-only/&gt;]
 *   [&lt;XCM:member-of-group&gt;&lt;XCM:group-spec&gt;..&lt;/XCM:group-spec&gt;&lt;/XCM:member-of-group&gt;]*
 * &lt;/XCM:integrate&gt;
 * </pre>
 * The answer is 200, or 207 with one DAV:response per collision the integration caused.
 */
public class IntegrateRequest extends XMLRequest {

    private final String m_source;
    private boolean m_keepActiveVersions;
    private boolean m_forceIntegratedVersions;
    private boolean m_previewOnly;
    private final List m_memberGroupSpecs = new ArrayList();

    /**
     * @param workspacePath the encoded path of the workspace integrated into
     * @param sourceHref the version set to integrate
     */
    public IntegrateRequest(String workspacePath, String sourceHref) {
        super("INTEGRATE", workspacePath);
        m_source = sourceHref;
    }

    /** On collisions the versions active in the workspace stay active. */
    public void keepActiveVersions() {
        m_keepActiveVersions = true;
    }

    /** On collisions the integrated versions become active. */
    public void forceIntegratedVersions() {
        m_forceIntegratedVersions = true;
    }

    /** Only reports what the integration would do (its collisions), changes nothing. */
    public void setPreviewOnly() {
        m_previewOnly = true;
    }

    /** Integrates the source's members only if they belong to groups matching the spec. */
    public void addMemberGroupSpec(VersionSetGroupSpec spec) {
        m_memberGroupSpecs.add(spec);
    }

    protected void writeBody(XMLWriter writer) {
        writer.start("integrate", XCM.NAMESPACE);
        writer.start("source", XCM.NAMESPACE).href(m_source).end();
        if (m_keepActiveVersions) {
            writer.empty("keep-active-versions", XCM.NAMESPACE);
        }
        if (m_forceIntegratedVersions) {
            writer.empty("force-integrated-versions", XCM.NAMESPACE);
        }
        if (m_previewOnly) {
            writer.empty("preview-only", XCM.NAMESPACE);
        }
        for (int i = 0; i < m_memberGroupSpecs.size(); i++) {
            writer.start("member-of-group", XCM.NAMESPACE);
            writer.element(((VersionSetGroupSpec) m_memberGroupSpecs.get(i)).toElement());
            writer.end();
        }
        writer.end();
    }
}
