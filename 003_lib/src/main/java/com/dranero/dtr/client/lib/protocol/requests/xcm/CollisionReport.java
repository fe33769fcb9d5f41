/*
 * Builds an XCM:collision-report REPORT from collected query criteria and requested properties.
 * Each method forwards one criterion or property to the helpers inherited from BaseReport, with
 * the query element name fixed here, and those helpers hold the shared state.
 */
package com.dranero.dtr.client.lib.protocol.requests.xcm;

import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.entities.CollisionState;
import com.dranero.dtr.client.lib.protocol.entities.CollisionType;

/**
 * The XCM:collision-report: the collision resources matching the queries.
 */
public class CollisionReport extends BaseReport {

    public CollisionReport(String path) {
        super(path, "collision-report", XCM.NAMESPACE);
    }

    /**
     * The enum's toString form becomes the query value, so it must match the server's
     * collision-type text; a null type throws NullPointerException here.
     */
    public void addCollisionTypeQuery(CollisionType type) {
        addQuery("collision-type", type.toString());
    }

    /**
     * As with the type query, the state is turned into text by toString and must not be null.
     */
    public void addCollisionStateQuery(CollisionState state) {
        addQuery("collision-state", state.toString());
    }

    public void addCreatedByQuery(String user) {
        addQuery("created-by", user);
    }

    public void addOwnerQuery(String user) {
        addQuery("owner", user);
    }

    public void addActiveVersionOwnerQuery(String user) {
        addQuery("active-version-owner", user);
    }

    public void addIntegrateVersionOwnerQuery(String user) {
        addQuery("integrate-version-owner", user);
    }

    public void addResolvedByQuery(String user) {
        addQuery("resolved-by", user);
    }

    public void addIntegrateSequenceQuery(String sequenceNumber) {
        addQuery("integrate-sequence", sequenceNumber);
    }

    public void addResolvingSequenceQuery(String sequenceNumber) {
        addQuery("resolving-sequence", sequenceNumber);
    }

    /** Only collisions raised by integrating this activity (href). */
    public void addIntegratedActivityQuery(String activityHref) {
        addHrefQuery("integrated-activity", activityHref);
    }

    /** Only collisions resolved by this activity (href). */
    public void addResolvingActivityQuery(String activityHref) {
        addHrefQuery("resolving-activity", activityHref);
    }

    /**
     * from and to are passed on as given strings; their format is left to the caller.
     */
    public void addResolutionDateQuery(String from, String to) {
        addRangeQuery("resolution-date", from, to);
    }

    /** Asks for a property of the collisions by qualified name and namespace. */
    public void addSelectProperty(String qualifiedName, String namespaceURI) {
        // A null parent asks for the property on the reported collisions themselves, not nested
        // under another expanded property.
        addPropertyExpand(qualifiedName, namespaceURI, null);
    }
}
