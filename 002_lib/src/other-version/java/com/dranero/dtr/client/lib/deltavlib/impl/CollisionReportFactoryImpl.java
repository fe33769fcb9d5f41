/*
 * Builds and runs collision report requests for a server path and turns the multistatus reply into
 * collision objects. A caller takes the shared INSTANCE, gets a Query from createQuery, fills its
 * optional filters through setters, and passes it to a Report made by createReport. Report.select
 * turns each non-null filter into a clause of a CollisionReport request, adds each default
 * property name once, and executes it through DeltavCommand with the stored connection template
 * ID. A multistatus reply is mapped to one collision per resource element; any other reply yields
 * an empty array.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DataUtil;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DateRange;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionState;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionType;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionReportFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IDateRange;
import com.dranero.dtr.client.lib.deltavlib.xcm.IPersistentCollision;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.xcm.CollisionReport;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The factory for the DeltaV Collision report.
 *
 * @see ICollisionReportFactory
 * @see ICollisionReport
 * @see ICollisionQuery
 */
public class CollisionReportFactoryImpl implements ICollisionReportFactory {

    /*
     * <p>Do not instantiate this class directly, instead use <code>INSTANCE</code>.</p>
     */
    private CollisionReportFactoryImpl() { }

    /**
     * Singleton instance of the Factory.
     */
    public static final ICollisionReportFactory INSTANCE = new CollisionReportFactoryImpl();


    /**
     * Each call returns a new Query with every filter unset, so separate callers do not share
     * filter state.
     */
    public ICollisionQuery createQuery() {
        return new Query();
    }

    /**
     * The Report keeps the connection template ID and the path as given; the path is encoded only
     * when a request is built.
     */
    public ICollisionReport createReport(int conTemplID, String requestUri) {
        return new Report(conTemplID, requestUri);
    }


    /*
     * Implementation of the ICollisionReport interface
     */

    private static class Report implements ICollisionReport {
        // constructor with requestPath
        private Report(int conTemplID, String requestPath) {
            // Rejecting null here means every later select builds its request from the path set at
            // construction.
            if (requestPath == null) {
                throw new NullPointerException();
            }
            this.requestPath = requestPath;
            this.conTemplID = conTemplID;
        }

        // The path to the read collision report request.
        private String requestPath;
        // the connection template ID
        private int conTemplID;

        // Add properties to select for from the given report, if it is not already there.
        private static void addPropertyToSelect(String propQualifiedName, Set selectedProperties, CollisionReport report) {
            // The set holds qualified names already added, so a name found in both default lists
            // or also in the caller's list is selected once; for example defaults A,B plus caller
            // names B,C select A,B,C.
            if (!selectedProperties.contains(propQualifiedName)) {
                report.addSelectProperty(propQualifiedName, PropertyUtil.getNamespaceURI(propQualifiedName));
                selectedProperties.add(propQualifiedName);
            }
        }

        // Select the default properties for the given report.
        private Set selectDefaultProperties(CollisionReport report) {
            // selects the default property names of the persistent collision
            Set selectedProperties = new HashSet();

            // Persistent collision defaults are added first, then integrate collision defaults; a
            // name in both lists is skipped the second time by addPropertyToSelect.
            IPropertyNameIterator propIt = CollisionFactory.getPersistentCollisionDefaultProperties();
            while (propIt.hasNext()) {
                addPropertyToSelect(propIt.next(), selectedProperties, report);
            }
            // add integrate collision default props to the report
            IPropertyNameIterator integBasePropertyIt = CollisionFactory.getIntegrateCollisionDefaultProperties();
            while (integBasePropertyIt.hasNext()) {
                addPropertyToSelect(integBasePropertyIt.next(), selectedProperties, report);
            }

            // Returning the set lets a caller add more names with the same duplicate check.
            return selectedProperties;
        }

        /**
         * Every query getter is checked for null and only set filters become clauses, so an empty
         * Query yields a report limited only by the request path.
         */
        private CollisionReport createInitiliazedReport(ICollisionQuery query) {
            if (query == null) {
                throw new NullPointerException();
            }
            
            // The stored path is encoded for each request, so the Report itself keeps the caller's
            // form.
            CollisionReport report = new CollisionReport(Encoder.encodePath(requestPath));

            CollisionType collisionType = query.getCollisionType();
            if (collisionType != null) {
                report.addCollisionTypeQuery(collisionType.toProtocolElement());
            }
            CollisionState state = query.getCollisionState();
            if (state != null) {
                report.addCollisionStateQuery(state.toProtocolElement());
            }
            if (query.getCreatedBy() != null) {
                report.addCreatedByQuery(query.getCreatedBy());
            }
            IDateRange dateRange = query.getCreationDate();
            if (dateRange != null) {
                // Both ends pass through Converter.dateToHTTPDate; only the range object is
                // checked for null here, not its from and to values.
                report.addCreationDateQuery(Converter.dateToHTTPDate(dateRange.getFrom()), Converter.dateToHTTPDate(dateRange.getTo()));
            }
            if (query.getIntegratedActivity() != null) {
                // Activity and workspace paths are encoded like the request path, while user names
                // and sequence numbers are sent as given.
                report.addIntegratedActivityQuery(Encoder.encodePath(query.getIntegratedActivity()));
            }
            if (query.getIntegrateSequence() != null) {
                report.addIntegrateSequenceQuery(query.getIntegrateSequence());
            }
            if (query.getIntegrateVersionOwner() != null) {
                report.addIntegrateVersionOwnerQuery(query.getIntegrateVersionOwner());
            }
            if (query.getOwner() != null) {
                report.addOwnerQuery(query.getOwner());
            }
            String[] workspaces = query.getWorkspaceSet();
            if (workspaces != null) {
                // Each workspace becomes its own clause, in the order it was added to the Query.
                for (int i = 0; i < workspaces.length; ++i) {
                    report.addWorkspaceQuery(Encoder.encodePath(workspaces[i]));
                }
            }
            // The dateRange variable is reused for the resolution range once the creation range
            // has been written.
            dateRange = query.getResolutionDate();
            if (dateRange != null) {
                report.addResolutionDateQuery(Converter.dateToHTTPDate(dateRange.getFrom()), Converter.dateToHTTPDate(dateRange.getTo()));
            }
            if (query.getResolvedBy() != null) {
                report.addResolvedByQuery(query.getResolvedBy());
            }
            if (query.getResolvingActivity() != null) {
                report.addResolvingActivityQuery(Encoder.encodePath(query.getResolvingActivity()));
            }
            if (query.getResolvingSequence() != null) {
                report.addResolvingSequenceQuery(query.getResolvingSequence());
            }
            if (query.getActiveVersionOwner() != null) {
                report.addActiveVersionOwnerQuery(query.getActiveVersionOwner());
            }
            return report;
        }

        // Implementation of getting Collision resources defined by the given query.
        public IPersistentCollision[] select(ICollisionQuery query) throws VcmFailure {
            // A null query throws NullPointerException before any request is sent.
            CollisionReport report = createInitiliazedReport(query);

            // The returned set is ignored because this variant adds no extra names.
            selectDefaultProperties(report);

            IResponse response = DeltavCommand.execute(conTemplID, report);
            // Only a multistatus reply is parsed; any other response gives an empty array rather
            // than an exception.
            if (response.isMultiStatus()) {
                return parseCollisionResponse(conTemplID, (MultiStatusEntity) response.getEntity());
            }
            return new IPersistentCollision[0];
        }

        // Gets the collisions defined by the given query together with the given additional properties.
        public ICollisionResource[] select(ICollisionQuery query, String[] propertyNames) throws VcmFailure {
            // The name array is checked first, before the query is read or any request is built.
            DataUtil.checkArrayForNull(propertyNames);
            CollisionReport report = createInitiliazedReport(query);
            // Select the default properties.
            Set selectedProperties = selectDefaultProperties(report);
            // Select additional, given properties.
            for (int i=0; i<propertyNames.length; i++) {
                addPropertyToSelect(propertyNames[i], selectedProperties, report);
            }
            IResponse response = DeltavCommand.execute(conTemplID, report);
            if (response.isMultiStatus()) {
                // The array length comes from the report's resource count and the loop stops at
                // whichever runs out first, so surplus elements are dropped and any shortfall
                // leaves null slots at the end.
                ICollisionResource[] reportedCollisions = new ICollisionResource[report.countResources()];
                if (reportedCollisions.length == 0) {
                    return reportedCollisions;
                }
                Iterator resourceIt = report.getResources();
                try {
                    ResourceElement nextResource = null;
                    for (int i=0; resourceIt.hasNext() && i<reportedCollisions.length; i++) {
                        nextResource = (ResourceElement) resourceIt.next();
                        // A pure collision object is created and the reported properties
                        // are copied into this collision's cache.
                        CollisionImpl collision = new CollisionImpl(conTemplID, nextResource.getPath());
                        // An element with no properties leaves the new collision's cache
                        // uninitialized.
                        if (nextResource.countProperties() > 0) {
                            collision.initializePropertyCache(nextResource.getProperties());
                        }
                        reportedCollisions[i] = collision;
                    }
                    return reportedCollisions;
                }
                catch (InvalidPathException e) {
                    throw new VcmFailure("client internal error", e);
                }
            }
            return new ICollisionResource[0];
        }

        /*
         * parses the given collision response, VcmFailure is thrown if something goes wrong. The
         * first IllegalArgumentException is given as cause.
         */
        static IPersistentCollision[] parseCollisionResponse(int conTemplID, MultiStatusEntity collisionResponse) throws VcmFailure {
            Iterator resources = collisionResponse.getResources();
            // Same fill rule as the select above: the length is countResources and the loop ends
            // at the first of iterator end or full array.
            IPersistentCollision[] reportedCollision = new IPersistentCollision[collisionResponse.countResources()];
            if (reportedCollision.length == 0) {
                return reportedCollision;
            }

            ResourceElement nextResource = null;
            try {
                for (int i=0; resources.hasNext() && i<reportedCollision.length; i++) {
                    nextResource = (ResourceElement) resources.next();
                    // Building each collision is delegated to CollisionFactory; an
                    // IllegalArgumentException from any element aborts the whole parse and the
                    // collisions already built are discarded.
                    reportedCollision[i] = CollisionFactory.createPersistentCollisionFromResource(conTemplID, nextResource);
                }
            }
            catch (IllegalArgumentException e) {
                throw new VcmFailure("internal error", e);
            }
            return reportedCollision;
        }
    }


    /*
     * Implementation of the Query interface:
     * In this implementation all filter attributes are optional.
     */

    /**
     * Helper class to support reporting of collisions
     */
    public static class Query implements ICollisionQuery {

        /**
         * Each filter field stays null until its setter runs, and createInitiliazedReport treats
         * null as no filter.
         */
        private CollisionType type;
        /**
         * Workspace paths in insertion order, duplicates allowed; null rather than an empty list
         * means no workspace filter.
         */
        private Collection workspaceSet;
        private CollisionState state;
        private String creator;
        private IDateRange creationDate;
        private String resolver;
        private IDateRange resolutionDate;
        private String resolvingSeq;
        private String resolvingActivity;
        private String owner;
        private String integratedActivity;
        private String integratedSeq;
        private String integrateVersionOwner;
        private String activeVersionOwner;

        /**
         * Appends to the workspace filter, creating the list on first use; a null path throws
         * NullPointerException instead of being stored.
         */
        public void addWorkspaceQuery(String workspacePath) {
            if (workspacePath == null) {
                throw new NullPointerException();
            }
            if (workspaceSet == null) {
                workspaceSet = new ArrayList();
            }
            workspaceSet.add(workspacePath);
        }

        public CollisionState getCollisionState() {
            return state;
        }

        public CollisionType getCollisionType() {
            return type;
        }

        public String getCreatedBy() {
            return creator;
        }

        public IDateRange getCreationDate() {
            return creationDate;
        }

        public String getIntegratedActivity() {
            return integratedActivity;
        }

        public String getIntegrateSequence() {
            return integratedSeq;
        }

        public String getIntegrateVersionOwner() {
            return integrateVersionOwner;
        }

        public String getOwner() {
            return owner;
        }

        public IDateRange getResolutionDate() {
            return resolutionDate;
        }

        public String getResolvedBy() {
            return resolver;
        }

        public String getResolvingActivity() {
            return resolvingActivity;
        }

        public void setResolvingActivity(String activityPath) {
            this.resolvingActivity = activityPath;
        }

        public String getResolvingSequence() {
            return resolvingSeq;
        }

        public String[] getWorkspaceSet() {
            if (workspaceSet != null) {
                // A new array is built on each call, so changing it does not change the query.
                return (String[]) workspaceSet.toArray(new String[workspaceSet.size()]);
            }
            else {
                return null;
            }
        }

        public String getActiveVersionOwner() {
            return activeVersionOwner;
        }

        public void setCollisionState(CollisionState state) {
            this.state = state;
        }

        public void setCollisionType(CollisionType type) {
            this.type = type;
        }

        public void setCreatedBy(String creator) {
            this.creator = creator;
        }

        public void setCreationDate(Date from, Date to) {
            // A new DateRange replaces any earlier one; this setter always leaves a non-null
            // range, so the creation date clause will be sent.
            this.creationDate = new DateRange(from, to);
        }

        public void setIntegratedActivity(String activityPath) {
            this.integratedActivity = activityPath;
        }

        public void setIntegrateSequence(String sequenceNumber) {
            this.integratedSeq = sequenceNumber;
        }

        public void setIntegrateVersionOwner(String owner) {
            this.integrateVersionOwner = owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }

        public void setResolutionDate(Date from, Date to) {
            this.resolutionDate = new DateRange(from, to);
        }

        public void setResolvedBy(String resolver) {
            this.resolver = resolver;
        }

        public void setResolvingSequence(String sequence) {
            this.resolvingSeq = sequence;
        }

        /**
         * Unlike addWorkspaceQuery, this replaces the whole filter with one path, and null clears
         * it so no workspace clause is sent.
         */
        public void setWorkspace(String workspacePath) {
            if (workspacePath == null) {
                this.workspaceSet = null;
                return;
            }
            if (workspaceSet == null) {
                workspaceSet = new ArrayList();
            }
            else {
                // The existing list is emptied and reused rather than replaced.
                workspaceSet.clear();
            }
            workspaceSet.add(workspacePath);
        }

        public void setActiveVersionOwner(String owner) {
            this.activeVersionOwner = owner;
        }
    }
}
