/*
 * Single shared factory that creates activity queries and the three kinds of activity report for a
 * connection template and request path. Each report method just calls the matching constructor, so
 * any argument checks live in those constructors. The nested Query is a mutable holder of filter
 * settings. Its setters store values, its list-valued filters start as null and are created on
 * first add, and its getters return null for filters never set, with arrays copied out of the
 * internal lists.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.impl.util.DateRange;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityIntersectionReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityReportFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivitySequenceNumReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.IDateRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class ActivityReportFactoryImpl implements IActivityReportFactory {

    /**
     * Created at class load; the private constructor keeps this the only instance.
     */
    private static final IActivityReportFactory instance =
        new ActivityReportFactoryImpl();

    private ActivityReportFactoryImpl() {
    }

    public static IActivityReportFactory getInstance() {
        return instance;
    }

    /**
     * Each call returns a new, independent query with every filter unset.
     */
    public IActivityQuery createQuery() {
        return new Query();
    }

    /**
     * The URI is passed through unchanged to the report constructor.
     */
    public IActivityReport createReport(int connectionTemplID, String uri) {
        return new ActivityReportImpl(connectionTemplID, uri);
    }

    /**
     * A null path throws NullPointerException in the ISN report constructor, which also
     * path-encodes it.
     */
    public IActivitySequenceNumReport create(int conTemplID, String requestPath) {
        return new ActivityIsnReportImpl(conTemplID, requestPath);
    }

    /**
     * A null path throws NullPointerException in the intersection report constructor.
     */
    public IActivityIntersectionReport createIntersectionReport(int conTemplID,
            String requestPath) {
        return new ActivityIntersectionReportImpl(conTemplID, requestPath);
    }

    /**
     * Boolean filters default to false and object filters to null, which the getters report as
     * unset.
     */
    static class Query implements IActivityQuery {
        private boolean closedOnly;
        private boolean openedOnly;
        private boolean emptyOnly;
        private boolean nonEmptyOnly;
        private IDateRange integrationDate;
        private IDateRange creationDate;
        /**
         * Boxed so that null can mean no sequence number constraint.
         */
        private Integer integrationSeqNum;
        /**
         * Workspace strings in insertion order; null means no workspace filter.
         */
        private Collection workspaceSet;
        private String user;
        private String namePrefix;
        private ArrayList propEquals;
        private boolean propagationsOnly;
        private boolean propagationsAlso;
        private boolean onlyActivitiesContainingFiles;

        // specifies whether activities with propagation request id defined
        // should NOT be returned
        private boolean noPropgationRequestID = false;

        Query() {
        }

        public boolean getClosedOnly() {
            return closedOnly;
        }

        public IDateRange getCreationDate() {
            return creationDate;
        }

        public IDateRange getIntegrationDate() {
            return integrationDate;
        }

        public Integer getIntegrationSeqNum() {
            return integrationSeqNum;
        }

        public String getNamePrefix() {
            return namePrefix;
        }

        public void setNamePrefix(String prefix) {
            namePrefix = prefix;
        }

        public boolean getOpenedOnly() {
            return openedOnly;
        }

        public String getUser() {
            return user;
        }

        /**
         * Copies the list into a new array on each call, so callers cannot change the stored set;
         * returns null when no workspace is set.
         */
        public String[] getWorkspaceSet() {
            if (workspaceSet != null) {
                return (String[])workspaceSet.toArray(new String[workspaceSet
                   .size()]);
            } else {
                return null;
            }
        }

        public void setClosedOnly(boolean closedOnly) {
            this.closedOnly = closedOnly;
        }

        /**
         * Passing two nulls removes the filter; otherwise a DateRange is built even if one end is
         * null.
         */
        public void setCreationDate(Date from, Date to) {
            if (from == null && to == null) {
                creationDate = null;
            } else {
                creationDate = new DateRange(from, to);
            }
        }

        public void setIntegrationDate(Date from, Date to) {
            if (from == null && to == null) {
                integrationDate = null;
            } else {
                integrationDate = new DateRange(from, to);
            }
        }

        public void setIntegrationSeqNum(Integer num) {
            integrationSeqNum = num;
        }

        public void setOpenedOnly(boolean openedOnly) {
            this.openedOnly = openedOnly;
        }

        public void setUser(String user) {
            this.user = user;
        }

        /**
         * Replaces the whole set with one workspace, reusing the list; null clears the filter.
         * E.g. after addWorkspace("A") and addWorkspace("B"), setWorkspace("C") leaves [C].
         */
        public void setWorkspace(String workspace) {
            if (workspace == null) {
                workspaceSet = null;
                return;
            }

            if (workspaceSet == null) {
                workspaceSet = new ArrayList();
            } else {
                workspaceSet.clear();
            }

            workspaceSet.add(workspace);
        }

        /**
         * Appends without deduplication, so adding A twice gives [A, A]; unlike setWorkspace, null
         * is rejected here.
         */
        public void addWorkspace(String workspace) {
            if (workspace == null) {
                throw new NullPointerException();
            }

            if (workspaceSet == null) {
                workspaceSet = new ArrayList();
            }

            workspaceSet.add(workspace);
        }

        public boolean getSelectEmptyActivitiesOnly() {
            return emptyOnly;
        }

        public boolean getSelectNonEmptyActivitiesOnly() {
            return nonEmptyOnly;
        }

        /**
         * The two selectors exclude each other: each sets its own flag and clears the other, and
         * no method resets both to false.
         */
        public void setSelectEmptyActivitiesOnly() {
            emptyOnly = true;
            nonEmptyOnly = false;
        }

        public void setSelectNonEmptyActivitiesOnly() {
            emptyOnly = false;
            nonEmptyOnly = true;
        }

        /**
         * Constraints accumulate in call order; null is rejected.
         */
        public void addPropertyEqualsConstraint(IProperty prop) {
            if (prop == null) {
                throw new NullPointerException();
            }

            if (propEquals == null) {
                propEquals = new ArrayList();
            }

            propEquals.add(prop);
        }

        /**
         * Returns a fresh array copy, or null if no constraint was added.
         */
        public IProperty[] getPropertyEqualsConstraints() {
            if (propEquals != null) {
                return (IProperty[])propEquals.toArray(
                    new IProperty[propEquals.size()]
                );
            } else {
                return null;
            }
        }

        /**
         * Independent of applyToPropagations; nothing here stops both flags being true.
         */
        public void applyToPropagationsOnly(boolean flag) {
            propagationsOnly = flag;
        }

        public void applyToPropagations(boolean flag) {
            propagationsAlso = flag;
        }

        public boolean getApplyToPropagationsOnly() {
            return propagationsOnly;
        }

        public boolean getApplyToPropagations() {
            return propagationsAlso;
        }

        public void applyToActivitiesContainingFiles(boolean flag) {
            onlyActivitiesContainingFiles = flag;
        }

        public boolean getApplyToActivitiesContainingFiles() {
            return onlyActivitiesContainingFiles;
        }

        public void applyToActivitiesWithoutPropagationRequestId(boolean flag) {
            noPropgationRequestID = flag;
        }

        public boolean getApplyToActivitiesWithoutPropagationRequestId() {
            return noPropgationRequestID;
        }
    }
}
