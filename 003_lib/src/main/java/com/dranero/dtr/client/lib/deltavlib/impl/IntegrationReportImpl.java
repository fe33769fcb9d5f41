/*
 * Builds an integration report request from an integration query, runs it through the inherited
 * report execution and returns the matches as integrations. select turns the query into an
 * IntegrationReport, filling in the workspace, the optional path and exclusion workspace filters,
 * sequence number ranges or lists, activities and property equality constraints. It then adds the
 * top-level property expansions taken from the query's expand report before the request is
 * executed.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyDef;
import com.dranero.dtr.client.lib.protocol.requests.xcm.IntegrationReport;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrationQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrationReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

public class IntegrationReportImpl extends AbstractReport implements IIntegrationReport {
    public IntegrationReportImpl(IConnectionIdentifier connection) {
        super(connection);
    }

    @Override
    public IIntegration[] select(IIntegrationQuery query) throws VcmFailure {

        IntegrationReport report = createIntegrationReport(query);
        // The generic execute result is cast to an integration array, with MC_INTEGRATION given as
        // the meta class of the resources it returns.
        return (IIntegration[])execute(report, ResourceMetaClass.MC_INTEGRATION);
    }

    private IntegrationReport createIntegrationReport(IIntegrationQuery query) throws VcmFailure {
        // A null query fails here; a query without a workspace would fail at the next statement
        // with a NullPointerException as well.
        if (query == null)
            throw new NullPointerException();

        IntegrationReport report = new IntegrationReport(getEncodedBasePath(), //
                                                         query.getWorkspace().getEncodedPath());

        if (query.getPathFilter() != null) {
            report.setPathFilter(query.getPathFilter());
        }

        report.setActivitiesOnly(query.getApplyToActivitiesOnly());
        report.setPropagationListsOnly(query.getApplyToPropagationsOnly());

        if (query.getExclusionWorkspace() != null)
            report.setExclusionWorkspace(query.getExclusionWorkspace().getEncodedPath());

        // A range is added only when both bounds are non-negative, so a negative value in either
        // bound leaves this filter out.
        if (query.getFromISN() >= 0 && query.getToISN() >= 0)
            report.addSequenceNumberRangeQuery(query.getFromISN(), query.getToISN());

        if (query.getActivities() != null) {
            IActivity[] activities = query.getActivities();
            for(int i = 0; i < activities.length; i++) {
                report.addActivityQuery(activities[i].getEncodedPath());
            }
        }
        if (query.getISNs() != null) {
            report.addSequenceNumberQuery(query.getISNs());
        }
        // A value of -1 means no limit. Otherwise the range ends at the workspace's current
        // LAST_ISN and reaches back N entries, clamped at 1. With LAST_ISN 10 and N 3, nMinus1 is
        // 2 and the range is 8..10. With LAST_ISN 2 and N 5 the range becomes 1..2.
        if (query.getLastNIntegrations() != -1) {
            int nMinus1 = query.getLastNIntegrations() - 1;
            IWorkspace workspace = query.getWorkspace();
            workspace.getPropertyCacheControl().clearProperty(XCM.LAST_ISN);

            // The property value is parsed as a decimal integer; a non-numeric value throws
            // NumberFormatException.
            int lastISN = new Integer(workspace.getProperty(XCM.LAST_ISN).getValue()).intValue();
            int fromISN = lastISN > nMinus1 ? lastISN - nMinus1 : 1;
            report.addSequenceNumberRangeQuery(fromISN, lastISN);
        }

        if (query.getPropertyConstraints() != null) {
            IProperty[] properties = query.getPropertyConstraints();

            for(int i = 0; i < properties.length; i++) {
                report.addPropertyEqualsQuery(
                  properties[i].getName(), properties[i].getValue(), properties[i].getNamespace());
            }
        }

        setupPropertiesToLoad(report, query.getExpandPropertyReport());

        return report;
    }

    private void setupPropertiesToLoad(IntegrationReport report, IExpandPropertyReport expandReport) {
        // The expand report must be this package's ExpandPropertyReport or the cast throws
        // ClassCastException; each top-level definition is added with a null second argument.
        ExpandPropertyDef[] defs = ((ExpandPropertyReport)expandReport).getTopLevelExpandPropertyDefs();

        for(int i = 0; i < defs.length; i++) {
            report.addPropertyExpand(defs[i], null);
        }
    }
}
