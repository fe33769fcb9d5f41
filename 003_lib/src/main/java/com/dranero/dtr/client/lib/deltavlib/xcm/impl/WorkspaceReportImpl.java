/*
 * Turns a workspace query into a workspace report request and runs it to fetch the matching
 * workspaces. select calls createInitializedRequest, which rebuilds the report field from the
 * query's date range, user, name prefix, workspace paths and group membership restrictions. select
 * then passes that report to a ResourceLoader, which returns IWorkspace objects. The report field
 * carries the request between those two steps and is replaced on every select.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm.impl;

import com.dranero.dtr.client.lib.protocol.requests.xcm.WorkspaceReport;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.ResourceLoader;
import com.dranero.dtr.client.lib.deltavlib.impl.ResourceMetaClass;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.xcm.IDateRange;
import com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction;
import com.dranero.dtr.client.lib.deltavlib.xcm.IWorkspaceQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IWorkspaceReport;

/**
 * Selects workspaces matching a workspace query.
 * @see com.dranero.dtr.client.lib.deltavlib.xcm.IWorkspaceReport
 * @see com.dranero.dtr.client.lib.deltavlib.xcm.impl.WorkspaceQuery
 * @see com.dranero.dtr.client.lib.protocol.requests.xcm.WorkspaceReport
 */
public class WorkspaceReportImpl implements IWorkspaceReport {

    /**
     * Written by createInitializedRequest and read straight after by select; each call starts a
     * fresh request.
     */
    protected WorkspaceReport report;

    private String requestPath;

    private IConnectionIdentifier connectionID;

    /**
     * Constructor 
     * @param connectionID
     * @param requestUri the URI the report is sent to
     */
    public WorkspaceReportImpl(IConnectionIdentifier connectionID, String requestUri) {
        this.connectionID = connectionID;
        this.requestPath = requestUri;
    }

    private void createInitializedRequest(IWorkspaceQuery query) {
        // select relies on this check to stop a null query before it reads the expand-property
        // setting from it.
        if (query == null)
            throw new NullPointerException();

        report = new WorkspaceReport(Encoder.encodePath(requestPath));

        IDateRange dateRange = query.getCreationDate();
        if (dateRange != null) {
            // A missing bound becomes null, so half-open ranges are still sent as one
            // creation-date criterion.
            String from = (dateRange.getFrom() != null) ? Converter.dateToHTTPDate(dateRange.getFrom()) : null;
            String to = (dateRange.getTo() != null) ? Converter.dateToHTTPDate(dateRange.getTo()) : null;
            report.addCreationDateQuery(from, to);
        }

        if (query.getUser() != null) {
            report.addUserQuery(query.getUser());
        }

        if (query.getNamePrefix() != null) {
            report.addNameQuery(query.getNamePrefix());
        }

        // Paths are encoded one by one, in the same way as the request path.
        String[] workspaces = query.getWorkspaceSet();
        if (workspaces != null) {
            for (int i = 0; i < workspaces.length; i++) {
                report.addWorkspaceQuery(Encoder.encodePath(workspaces[i]));
            }
        }

        // Exclusion and inclusion restrictions go into separate criteria, and both may be set on
        // one query. For example, two no-member restrictions and one member restriction add two
        // not-member specs and one member spec.
        IGroupRestriction[] restrict = query.getApplyToNoMembersOfGroup();
        if (restrict != null) {
            for (int i = 0; i < restrict.length; i++) {
                report.addNotMemberGroupSpec(restrict[i].getGroupSpec());
            }
        }

        // The same variable is reused for the inclusion list; the exclusion specs have already
        // been added at this point.
        restrict = query.getApplyToContainingMembersOfGroup();
        if (restrict != null) {
            for (int i = 0; i < restrict.length; i++) {
                report.addMemberGroupSpec(restrict[i].getGroupSpec());
            }
        }

    }

    /**
     * Create and run a workspace search from the given query.
     * 
     * The conversion is performed by a ResourceLoader.
     * @param query is used to filter the result.
     * @return an array of the matching IWorkspaces.
     * @see ResourceLoader#loadResources(IConnectionIdentifier)
     * @throws VcmFailure
     */
    public IWorkspace[] select(IWorkspaceQuery query) throws VcmFailure {
        // Building must come first, because the loader below takes the report field that this call
        // sets.
        createInitializedRequest(query);
        ResourceLoader workspaceLoader = new ResourceLoader(report, ResourceMetaClass.MC_WORKSPACE, query.getExpandPropertyReport());
        // The cast relies on the loader producing a workspace array for MC_WORKSPACE.
        return (IWorkspace[]) workspaceLoader.loadResources(connectionID);
    }
}
