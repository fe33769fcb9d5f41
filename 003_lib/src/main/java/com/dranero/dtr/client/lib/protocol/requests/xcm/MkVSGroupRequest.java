package com.dranero.dtr.client.lib.protocol.requests.xcm;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * MKVSGROUP: creates a version set group at the path, with its elements given explicitly (hrefs)
 * or implicitly (the version sets of a base version set within an ISN range). Body:
 * <pre>
 * &lt;XCM:mkvsgroup&gt;
 *   [&lt;D:displayname&gt;..&lt;/D:displayname&gt;] [&lt;XCM:group-type&gt;..&lt;/XCM:group-type&gt;]
 *   [&lt;XCM:group-state&gt;..&lt;/XCM:group-state&gt;] [&lt;XCM:external-state&gt;int&lt;/XCM:external-state&gt;]
 *   &lt;XCM:explicit-element-set&gt;[&lt;XCM:base-versionset&gt;&lt;D:href&gt;..&lt;/D:href&gt;&lt;/XCM:base-versionset&gt;]&lt;D:href&gt;..&lt;/D:href&gt;*&lt;/XCM:explicit-element-set&gt;
 *   or &lt;XCM:implicit-element-set&gt;&lt;XCM:base-versionset&gt;..&lt;/XCM:base-versionset&gt;
 *        [&lt;XCM:min-isn&gt;n&lt;/XCM:min-isn&gt;][&lt;XCM:max-isn&gt;n&lt;/XCM:max-isn&gt;]&lt;/XCM:implicit-element-set&gt;
 * &lt;/XCM:mkvsgroup&gt;
 * </pre>
 * Answer 201.
 */
public class MkVSGroupRequest extends XMLRequest {

    private String m_displayName;
    private String m_groupType;
    private String m_groupState;
    private Integer m_externalState;
    private boolean m_explicit;
    private String[] m_elements;
    private String m_baseVersionSet;
    private Integer m_minIsn;
    private Integer m_maxIsn;

    public MkVSGroupRequest(String path) {
        super("MKVSGROUP", path);
    }

    public void setDisplayName(String displayName) {
        m_displayName = displayName;
    }

    public void setGroupType(String groupType) {
        m_groupType = groupType;
    }

    public void setGroupState(String groupState) {
        m_groupState = groupState;
    }

    public void setGroupExternalState(Integer externalState) {
        m_externalState = externalState;
    }

    /**
     * The group's elements are the version sets given.
     * @param elementHrefs the version sets, null for none
     * @param baseVersionSetHref the version set they are taken from, may be null
     */
    public void setExplicitElementSet(String[] elementHrefs, String baseVersionSetHref) {
        m_explicit = true;
        m_elements = elementHrefs;
        m_baseVersionSet = baseVersionSetHref;
    }

    /**
     * The group's elements are the version sets of the base version set with an ISN in the
     * range (null: open).
     */
    public void setImplicitElementSet(String baseVersionSetHref, Integer minIsn, Integer maxIsn) {
        m_explicit = false;
        m_baseVersionSet = baseVersionSetHref;
        m_minIsn = minIsn;
        m_maxIsn = maxIsn;
    }

    protected void writeBody(XMLWriter writer) {
        writer.start("mkvsgroup", XCM.NAMESPACE);
        writer.element("displayname", DAV.NAMESPACE, m_displayName);
        writer.element("group-type", XCM.NAMESPACE, m_groupType);
        writer.element("group-state", XCM.NAMESPACE, m_groupState);
        writer.element("external-state", XCM.NAMESPACE, m_externalState == null ? null : m_externalState.toString());
        if (m_explicit) {
            writer.start("explicit-element-set", XCM.NAMESPACE);
            DiscardRequest.writeHref(writer, "base-versionset", m_baseVersionSet);
            for (int i = 0; m_elements != null && i < m_elements.length; i++) {
                writer.href(m_elements[i]);
            }
            writer.end();
        } else if (m_baseVersionSet != null) {
            writer.start("implicit-element-set", XCM.NAMESPACE);
            DiscardRequest.writeHref(writer, "base-versionset", m_baseVersionSet);
            writer.element("min-isn", XCM.NAMESPACE, m_minIsn == null ? null : m_minIsn.toString());
            writer.element("max-isn", XCM.NAMESPACE, m_maxIsn == null ? null : m_maxIsn.toString());
            writer.end();
        }
        writer.end();
    }
}
