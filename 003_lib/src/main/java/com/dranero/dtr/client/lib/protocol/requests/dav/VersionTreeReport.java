package com.dranero.dtr.client.lib.protocol.requests.dav;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.requests.xcm.BaseReport;

/**
 * The DAV:version-tree report (RFC 3253) of a version-controlled resource or version history:
 * a multistatus with all versions of the history and the properties asked for, given as
 * DAV:property elements as in BaseReport (so that properties can also be expanded).
 * includeEquals() adds the repository's XCM:include-equals query.
 */
public class VersionTreeReport extends BaseReport {

    public VersionTreeReport(String path) {
        super(path, "version-tree", DAV.NAMESPACE);
    }

    /** Asks for a property of the versions by its qualified name ("prefix:local"). */
    public void addPropertyGet(String qualifiedName) {
        addSelectProperty(qualifiedName);
    }

    /** Also reports the versions that are equal to others. */
    public void includeEquals() {
        addQuery("include-equals");
    }
}
