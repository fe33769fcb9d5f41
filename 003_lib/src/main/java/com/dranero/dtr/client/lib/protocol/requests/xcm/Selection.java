package com.dranero.dtr.client.lib.protocol.requests.xcm;

import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * What goes into a propagation list (MKPROPAGATIONLIST, POPULATEPROPAGLIST): sets of activities,
 * version-controlled resources, versions or propagation lists (hrefs), paths and excluded paths,
 * an integration date or sequence number range and a snapshot time. Written as
 * <pre>
 * &lt;XCM:activity-set&gt;&lt;D:href&gt;..&lt;/D:href&gt;*&lt;/XCM:activity-set&gt; (also XCM:vcr-set, XCM:version-set, XCM:propagation-set)
 * &lt;XCM:path&gt;..&lt;/XCM:path&gt;* &lt;XCM:excluded-path&gt;..&lt;/XCM:excluded-path&gt;*
 * &lt;XCM:integration-date&gt;[&lt;XCM:from&gt;..&lt;/XCM:from&gt;][&lt;XCM:to&gt;..&lt;/XCM:to&gt;]&lt;/XCM:integration-date&gt;
 * &lt;XCM:integration-sequence-range&gt;[&lt;XCM:from&gt;n&lt;/XCM:from&gt;][&lt;XCM:to&gt;n&lt;/XCM:to&gt;]&lt;/XCM:integration-sequence-range&gt;
 * &lt;XCM:snapshot&gt;[date]&lt;/XCM:snapshot&gt;   (empty: now)
 * </pre>
 */
class Selection {

    private final List m_elements = new ArrayList();

    void selectHrefSet(String name, String[] hrefs) {
        Element set = add(name, null);
        for (int i = 0; i < hrefs.length; i++) {
            set.addChild(new Element("href", DAV.NAMESPACE, hrefs[i]));
        }
    }

    void selectPaths(String name, String[] paths) {
        for (int i = 0; i < paths.length; i++) {
            add(name, paths[i]);
        }
    }

    void selectRange(String name, String from, String to) {
        BaseReport.addRange(add(name, null), from, to);
    }

    void selectSnapshot(String date) {
        add("snapshot", date);
    }

    private Element add(String name, String value) {
        Element element = new Element(name, XCM.NAMESPACE, value);
        m_elements.add(element);
        return element;
    }

    void write(XMLWriter writer) {
        for (int i = 0; i < m_elements.size(); i++) {
            writer.element((Element) m_elements.get(i));
        }
    }
}
