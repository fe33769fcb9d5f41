package com.dranero.dtr.client.lib.protocol.requests.dav;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * VERSION-CONTROL (RFC 3253): puts the resource under version control, or, with a
 * version, creates a version-controlled resource for that version at the path.
 */
public class VersionControlRequest extends XMLRequest {

    private final String m_version;

    public VersionControlRequest(String path) {
        this(path, null);
    }

    /**
     * @param versionPath the encoded path of the version the new resource selects
     */
    public VersionControlRequest(String path, String versionPath) {
        super("VERSION-CONTROL", path);
        m_version = versionPath;
    }

    protected void writeBody(XMLWriter writer) {
        if (m_version != null) {
            writer.start("version-control", DAV.NAMESPACE);
            writer.start("version", DAV.NAMESPACE).href(m_version).end();
            writer.end();
        }
    }
}
