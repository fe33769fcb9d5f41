/*
 * Builds a version set group report request from a query and runs it to fetch the matching version
 * set groups. The constructor only stores the connection and the target URI. select checks the
 * query first. It then has createInitializedRequest replace the report field with a new
 * VersionSetGroupReport filled from the query's criteria. Last, it hands that report to a
 * ResourceLoader, which turns the server's answer into IVersionSetGroup objects.
 */
package com.dranero.dtr.client.lib.deltavlib.xcm.impl;

import com.dranero.dtr.client.lib.protocol.requests.xcm.VersionSetGroupReport;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.ResourceLoader;
import com.dranero.dtr.client.lib.deltavlib.impl.ResourceMetaClass;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.xcm.IDateRange;
import com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupReport;

/**
 * @see com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupReport
 * @see com.dranero.dtr.client.lib.protocol.requests.xcm.VersionSetGroupReport
 */
public class VersionSetGroupReportImpl implements IVersionSetGroupReport {

    /**
     * Rebuilt on every select call and read right after by the ResourceLoader, so building and
     * loading must stay in that order.
     */
    protected VersionSetGroupReport report;

    /**
     * Kept unencoded; it is encoded each time a request is built.
     */
    private String requestPath;

    private IConnectionIdentifier connectionID;

    /**
     * Constructor.
     * @param connectionID
     * @param requestUri
     */
    public VersionSetGroupReportImpl(IConnectionIdentifier connectionID, String requestUri) {
        this.connectionID = connectionID;
        this.requestPath = requestUri;
    }

    private void createInitializedRequest(IVersionSetGroupQuery query) {
        if (query == null)
            return;

        // Encoding a copy here leaves requestPath in its raw form for later calls.
        report = new VersionSetGroupReport(Encoder.encodePath(requestPath));

        IDateRange dateRange = query.getCreationDate();
        if (dateRange != null) {
            // Either bound may be open: a missing from or to date is passed as null, so a range
            // with only a start date still adds a creation-date criterion.
            String from = (dateRange.getFrom() != null) ? Converter.dateToHTTPDate(dateRange.getFrom()) : null;
            String to = (dateRange.getTo() != null) ? Converter.dateToHTTPDate(dateRange.getTo()) : null;
            report.addCreationDateQuery(from, to);
        }

        if (query.getUser() != null)
            report.addUserQuery(query.getUser());

        if (query.getNamePrefix() != null)
            report.addNameQuery(query.getNamePrefix());

        // Each workspace path is encoded the same way as the request path; an empty array adds no
        // criterion.
        String[] workspaces = query.getWorkspaceSet();
        if (workspaces != null)
            for (int i = 0; i < workspaces.length; i++)
                report.addWorkspaceQuery(Encoder.encodePath(workspaces[i]));

        // Each restriction contributes only its group spec string, one criterion per array
        // element, in array order.
        IGroupRestriction[] restrict = query.getApplyToGroups();
        if (restrict != null)
            for (int i = 0; i < restrict.length; i++)
                report.addGroupSpec(restrict[i].getGroupSpec());
    }

    /**
     * Starts a version set group query using the recieved IVersionSetGroupQuery information.
     * @param query
     * @return an array of version set groups matching the query information.
     * @throws VcmFailure
     */
    public IVersionSetGroup[] select(IVersionSetGroupQuery query) throws VcmFailure {
        // A null query fails here, before any request exists, so the null return inside
        // createInitializedRequest is not reached from this path.
        if (query == null)
            throw new NullPointerException();

        createInitializedRequest(query);

        // The query's expand-property setting is passed to the loader unchanged.
        ResourceLoader versionSetGroupLoader =
            new ResourceLoader(report, ResourceMetaClass.MC_VERSIONSET_GROUP, query.getExpandPropertyReport());
        // The cast relies on the loader building an array of version set groups for
        // MC_VERSIONSET_GROUP.
        return (IVersionSetGroup[])versionSetGroupLoader.loadResources(connectionID);
    }

}
