package com.dranero.dtr.client.lib.protocol.requests.xcm;

import com.dranero.dtr.client.lib.protocol.XCM;

/**
 * The XCM:integration-report: the integrations into a workspace matching the queries.
 */
public class IntegrationReport extends BaseReport {

    /**
     * @param path the encoded path the report is sent to
     * @param workspaceHref the workspace whose integrations are reported
     */
    public IntegrationReport(String path, String workspaceHref) {
        super(path, "integration-report", XCM.NAMESPACE);
        addWorkspaceQuery(workspaceHref);
    }

    /** Only integrations of this activity (href); several may be given. */
    public void addActivityQuery(String activityHref) {
        addHrefQuery("activity", activityHref);
    }

    /** Only the integration with this sequence number; several may be given. */
    public void addSequenceNumberQuery(int sequenceNumber) {
        addQuery("sequence-number", Integer.toString(sequenceNumber));
    }

    public void addSequenceNumberQuery(int[] sequenceNumbers) {
        for (int i = 0; i < sequenceNumbers.length; i++) {
            addSequenceNumberQuery(sequenceNumbers[i]);
        }
    }

    /** Only integrations with a sequence number from fromISN to toISN. */
    public void addSequenceNumberRangeQuery(int fromISN, int toISN) {
        addRangeQuery("sequence-number-range", Integer.toString(fromISN), Integer.toString(toISN));
    }

    /** Only integrations whose property (qualified name, namespace by its prefix) has this value. */
    public void addPropertyEqualsQuery(String qualifiedName, String value) {
        addPropertyEqualsQuery(qualifiedName, value, getNamespaceURI(qualifiedName));
    }

    public void addPropertyEqualsQuery(String qualifiedName, String value, String namespaceURI) {
        ActivityReport.addPropertyEquals(this, qualifiedName, value, namespaceURI);
    }

    public void setActivitiesOnly(boolean activitiesOnly) {
        if (activitiesOnly) {
            addQuery("activities-only");
        }
    }

    public void setPropagationListsOnly(boolean propagationListsOnly) {
        if (propagationListsOnly) {
            addQuery("propagation-lists-only");
        }
    }

    /** Leaves out integrations of activities already integrated into this workspace (href). */
    public void setExclusionWorkspace(String workspaceHref) {
        addHrefQuery("exclusion-workspace", workspaceHref);
    }

    /** Only integrations touching paths matching the filter. */
    public void setPathFilter(String pathFilter) {
        addQuery("path-filter", pathFilter);
    }
}
