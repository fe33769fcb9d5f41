package com.dranero.dtr.client.lib.protocol.requests.xcm;

import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;

/**
 * The XCM:activity-report: the activities (and propagation lists) matching the queries, as a
 * multistatus with the properties asked for.
 */
public class ActivityReport extends BaseReport {

    public ActivityReport(String path) {
        super(path, "activity-report", XCM.NAMESPACE);
    }

    /** Only activities modified in this range. */
    public void addModificationDateQuery(String from, String to) {
        addRangeQuery("modification-date", from, to);
    }

    /** Only activities integrated in this range. */
    public void addIntegrationDateQuery(String from, String to) {
        addRangeQuery("integration-date", from, to);
    }

    /** Only activities integrated with this integration sequence number. */
    public void addIntegrationSequenceQuery(Integer integrationSequenceNumber) {
        addQuery("integration-sequence-number", integrationSequenceNumber.toString());
    }

    /** Only activities whose property (qualified name, namespace) has this value. */
    public void addPropertyEqualsQuery(String qualifiedName, String value, String namespaceURI) {
        addPropertyEquals(this, qualifiedName, value, namespaceURI);
    }

    /** Only activities in groups matching the spec. */
    public void addMemberGroupSpec(VersionSetGroupSpec spec) {
        addGroupSpec(this, "member-of-group", spec);
    }

    /** Only activities not in groups matching the spec. */
    public void addNotMemberGroupSpec(VersionSetGroupSpec spec) {
        addGroupSpec(this, "not-member-of-group", spec);
    }

    public void applyToClosedActivitiesOnly() {
        addQuery("closed-only");
    }

    public void applyToOpenActivitiesOnly() {
        addQuery("open-only");
    }

    public void applyToEmptyActivitiesOnly() {
        addQuery("empty-only");
    }

    public void applyToNonEmptyActivitiesOnly() {
        addQuery("non-empty-only");
    }

    /** Reports propagation lists besides activities. */
    public void applyToPropagations() {
        addQuery("include-propagations");
    }

    /** Reports propagation lists instead of activities. */
    public void applyToPropagationsOnly() {
        addQuery("propagations-only");
    }

    public void applyToPropagationListWithMaxToISNOnly() {
        addQuery("propagation-lists-with-max-to-isn-only");
    }

    public void applyToActivitiesContainingFiles() {
        addQuery("containing-files");
    }

    public void applyToActivitiesWithoutPropagationRequestId() {
        addQuery("without-propagation-request-id");
    }

    public void applyToCreatedInWorkspaceOnly() {
        addQuery("created-in-workspace-only");
    }

    /** Adds an XCM:property-equals query (name, namespace, value) to a report. */
    static void addPropertyEquals(BaseReport report, String qualifiedName, String value, String namespaceURI) {
        Element query = report.addQuery("property-equals");
        query.addChild(new Element("name", XCM.NAMESPACE, Element.localName(qualifiedName)));
        if (namespaceURI != null) {
            query.addChild(new Element("namespace", XCM.NAMESPACE, namespaceURI));
        }
        query.addChild(new Element("value", XCM.NAMESPACE, value));
    }

    /** Adds a group spec wrapped in an element of the given name to a report. */
    static void addGroupSpec(BaseReport report, String wrapperName, VersionSetGroupSpec spec) {
        report.addQuery(wrapperName).addChild(spec.toElement());
    }
}
