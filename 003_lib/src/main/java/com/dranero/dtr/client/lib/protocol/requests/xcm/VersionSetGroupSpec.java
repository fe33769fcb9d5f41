package com.dranero.dtr.client.lib.protocol.requests.xcm;

import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;

/**
 * Describes version set groups a request is restricted to: by type, state, external state,
 * creator of the group and creators of its members. Parts given as null do not restrict. Sent as
 * <pre>
 * &lt;XCM:group-spec&gt;
 *   &lt;XCM:group-type&gt;..&lt;/XCM:group-type&gt; &lt;XCM:group-state&gt;..&lt;/XCM:group-state&gt;
 *   &lt;XCM:external-state&gt;int&lt;/XCM:external-state&gt; &lt;XCM:group-creator&gt;..&lt;/XCM:group-creator&gt;
 *   &lt;XCM:member-creator&gt;..&lt;/XCM:member-creator&gt;*
 * &lt;/XCM:group-spec&gt;
 * </pre>
 */
public class VersionSetGroupSpec {

    private final String m_groupType;
    private final String m_groupState;
    private final Integer m_externalState;
    private final String m_groupCreator;
    private final String[] m_memberCreators;

    public VersionSetGroupSpec(String groupType, String groupState, Integer externalState, String groupCreator,
        String[] memberCreators) {
        m_groupType = groupType;
        m_groupState = groupState;
        m_externalState = externalState;
        m_groupCreator = groupCreator;
        m_memberCreators = memberCreators;
    }

    /** The XCM:group-spec element. */
    Element toElement() {
        Element spec = new Element("group-spec", XCM.NAMESPACE);
        addChild(spec, "group-type", m_groupType);
        addChild(spec, "group-state", m_groupState);
        addChild(spec, "external-state", m_externalState == null ? null : m_externalState.toString());
        addChild(spec, "group-creator", m_groupCreator);
        if (m_memberCreators != null) {
            for (int i = 0; i < m_memberCreators.length; i++) {
                addChild(spec, "member-creator", m_memberCreators[i]);
            }
        }
        return spec;
    }

    private static void addChild(Element parent, String name, String value) {
        if (value != null) {
            parent.addChild(new Element(name, XCM.NAMESPACE, value));
        }
    }
}
