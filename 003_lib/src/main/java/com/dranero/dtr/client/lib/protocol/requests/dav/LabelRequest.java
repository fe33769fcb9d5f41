package com.dranero.dtr.client.lib.protocol.requests.dav;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * LABEL (RFC 3253): adds, sets or removes a label of the version (or of the version
 * a version-controlled resource selects); with a Depth header also of the members.
 */
public class LabelRequest extends XMLRequest {

    private final String m_label;
    private final LabelMethod m_method;

    public LabelRequest(String path, String label, LabelMethod method) {
        super("LABEL", path);
        m_label = label;
        m_method = method;
    }

    public void setDepth(Depth depth) {
        setHeader("Depth", depth == null ? null : depth.getValue());
    }

    protected void writeBody(XMLWriter writer) {
        writer.start("label", DAV.NAMESPACE).start(m_method.getElementName(), DAV.NAMESPACE);
        writer.element("label-name", DAV.NAMESPACE, m_label);
        writer.end().end();
    }
}
