package com.dranero.dtr.client.lib.protocol.requests.dav;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * The DAV:merge-preview report (RFC 3253): what a MERGE of the source into the resource at the
 * path would do. The answer (DAV:merge-preview-report) is read as MergePreviewEntity.
 */
public class MergePreviewReport extends XMLRequest {

    private final String m_source;

    /**
     * @param path the encoded path of the merge target
     * @param sourcePath the encoded path of the merge source
     */
    public MergePreviewReport(String path, String sourcePath) {
        super("REPORT", path);
        m_source = sourcePath;
    }

    protected void writeBody(XMLWriter writer) {
        writer.start("merge-preview", DAV.NAMESPACE);
        writer.start("source", DAV.NAMESPACE).href(m_source).end();
        writer.end();
    }
}
