/*
 * Hands out one shared factory instance, which getInstance creates on its first call. createQuery
 * and both createReport overloads return null without using their arguments.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm.impl;

import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.xcm.IWorkspaceQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IWorkspaceReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IWorkspaceReportFactory;

public class WorkspaceReportFactory implements IWorkspaceReportFactory {

    private static WorkspaceReportFactory instance = null;

    public static IWorkspaceReportFactory getInstance() {
        // The instance is built lazily on the first call and reused on every call after that.
        if (instance == null)
            instance = new WorkspaceReportFactory();
        return instance;
    }

    public IWorkspaceQuery createQuery() {
        return null;
    }

    public IWorkspaceReport createReport(int conTemplID, String requestPath) {
        return null;
    }

    public IWorkspaceReport createReport(IConnectionIdentifier connectionID, String requestPath) {
        return null;
    }

}
