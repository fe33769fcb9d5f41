package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * Runs a workspace query against the report's connection and base path.
 */
public interface IWorkspaceReport {
    /*
     * Returns the workspaces selected by the given query.
     */
    public IWorkspace[] select(IWorkspaceQuery query) throws VcmFailure;
}
