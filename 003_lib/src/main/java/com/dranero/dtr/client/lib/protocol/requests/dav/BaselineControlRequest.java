package com.dranero.dtr.client.lib.protocol.requests.dav;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * BASELINE-CONTROL (RFC 3253): puts the collection under baseline control,
 * optionally selecting an existing baseline.
 */
public class BaselineControlRequest extends XMLRequest {

    private final String m_baseline;

    public BaselineControlRequest(String path) {
        this(path, null);
    }

    /**
     * @param baselinePath the encoded path of the baseline to select
     */
    public BaselineControlRequest(String path, String baselinePath) {
        super("BASELINE-CONTROL", path);
        m_baseline = baselinePath;
    }

    protected void writeBody(XMLWriter writer) {
        if (m_baseline != null) {
            writer.start("baseline-control", DAV.NAMESPACE);
            writer.start("baseline", DAV.NAMESPACE).href(m_baseline).end();
            writer.end();
        }
    }
}
