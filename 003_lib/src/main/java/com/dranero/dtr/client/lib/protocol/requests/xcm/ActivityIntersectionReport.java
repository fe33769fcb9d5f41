package com.dranero.dtr.client.lib.protocol.requests.xcm;

import com.dranero.dtr.client.lib.protocol.DAV;
import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.entities.Element;

/**
 * The XCM:activity-intersection-report: for the activities (or version sets) added, the
 * predecessors not yet integrated into the target (integration) or not yet propagated from the
 * source workspace (propagation). The answer lists their hrefs as the paths of the multistatus.
 */
public class ActivityIntersectionReport extends BaseReport {

    public ActivityIntersectionReport(String path) {
        super(path, "activity-intersection-report", XCM.NAMESPACE);
    }

    /** Adds an activity or version set (href) to look at. */
    public void addActivity(String activityHref) {
        addHrefQuery("activity", activityHref);
    }

    /** Asks for the predecessors missing for an integration from source into target workspace. */
    public void applyToIntegration(String sourceWorkspaceHref, String targetWorkspaceHref) {
        Element integration = addQuery("integration");
        integration.addChild(hrefElement("source-workspace", sourceWorkspaceHref));
        integration.addChild(hrefElement("target-workspace", targetWorkspaceHref));
    }

    /** Asks for the predecessors missing for a propagation from the source workspace. */
    public void applyToPropagation(String sourceWorkspaceHref) {
        addQuery("propagation").addChild(hrefElement("source-workspace", sourceWorkspaceHref));
    }

    /** How many predecessor levels are followed. */
    public void setMaximumLevel(int level) {
        addQuery("maximum-level", Integer.toString(level));
    }

    private static Element hrefElement(String name, String href) {
        Element element = new Element(name, XCM.NAMESPACE);
        element.addChild(new Element("href", DAV.NAMESPACE, href));
        return element;
    }
}
