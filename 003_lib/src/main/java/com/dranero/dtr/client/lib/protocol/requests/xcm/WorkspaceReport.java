package com.dranero.dtr.client.lib.protocol.requests.xcm;

import com.dranero.dtr.client.lib.protocol.XCM;

/**
 * The XCM:workspace-report: the workspaces matching the queries.
 */
public class WorkspaceReport extends BaseReport {

    public WorkspaceReport(String path) {
        super(path, "workspace-report", XCM.NAMESPACE);
    }

    /** Only workspaces in groups matching the spec. */
    public void addMemberGroupSpec(VersionSetGroupSpec spec) {
        ActivityReport.addGroupSpec(this, "member-of-group", spec);
    }

    /** Only workspaces not in groups matching the spec. */
    public void addNotMemberGroupSpec(VersionSetGroupSpec spec) {
        ActivityReport.addGroupSpec(this, "not-member-of-group", spec);
    }
}
