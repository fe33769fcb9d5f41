/*
 * Builds workspace reports bound to a connection, given by numeric ID or identifier, and a base
 * path, plus the queries they select with.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

/**
 *  Factory to create Workspace Reports.
 */
public interface IWorkspaceReportFactory {
    public IWorkspaceReport createReport(int connectionID, String basePath);
    public IWorkspaceReport createReport(IConnectionIdentifier cid, String basePath);

    public IWorkspaceQuery createQuery();
}
