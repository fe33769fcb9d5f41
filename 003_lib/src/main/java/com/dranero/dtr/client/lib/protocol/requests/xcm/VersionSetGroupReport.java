package com.dranero.dtr.client.lib.protocol.requests.xcm;

import com.dranero.dtr.client.lib.protocol.XCM;

/**
 * The XCM:versionset-group-report: the version set groups matching the queries.
 */
public class VersionSetGroupReport extends BaseReport {

    public VersionSetGroupReport(String path) {
        super(path, "versionset-group-report", XCM.NAMESPACE);
    }

    /** Only groups matching the spec; several specs give the groups matching any of them. */
    public void addGroupSpec(VersionSetGroupSpec spec) {
        ActivityReport.addGroupSpec(this, "group", spec);
    }
}
