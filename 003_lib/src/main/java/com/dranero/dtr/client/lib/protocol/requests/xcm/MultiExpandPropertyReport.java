package com.dranero.dtr.client.lib.protocol.requests.xcm;

import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport;

/**
 * The XCM:multi-expand-property-report: several expand-property reports in one request, sent to
 * the base path. Each item names resources (hrefs) and the properties to expand on each of them:
 * <pre>
 * &lt;XCM:item&gt; &lt;D:href&gt;..&lt;/D:href&gt;+ &lt;D:prop&gt;..properties as in BaseReport..&lt;/D:prop&gt; &lt;/XCM:item&gt;
 * </pre>
 * The answer has one DAV:response per href, in the order of the request.
 */
public class MultiExpandPropertyReport extends BaseReport {

    private final List m_items = new ArrayList();

    public MultiExpandPropertyReport() {
        super("", "multi-expand-property-report", XCM.NAMESPACE);
    }

    /**
     * Adds resources (hrefs) that get the same properties expanded.
     * @return the report to add the properties to
     */
    public ExpandPropertyReport addItems(String[] hrefs) {
        ExpandPropertyReport report = new ExpandPropertyReport(hrefs.length > 0 ? hrefs[0] : "");
        m_items.add(new Object[] {hrefs, report});
        return report;
    }

    void writeContent(XMLWriter writer) {
        super.writeContent(writer);
        for (int i = 0; i < m_items.size(); i++) {
            Object[] item = (Object[]) m_items.get(i);
            String[] hrefs = (String[]) item[0];
            writer.start("item", XCM.NAMESPACE);
            for (int j = 0; j < hrefs.length; j++) {
                writer.element("href", DAV.NAMESPACE, hrefs[j]);
            }
            writeProperties(writer, ((BaseReport) item[1]).getPropertyDefs());
            writer.end();
        }
    }
}
