package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.impl.util.DateRange;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.IDateRange;
import com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction;

import java.util.ArrayList;
import java.util.Date;

/**
 *         The ActivityQuery is used to restrict the set of returned activities
 *         in an ActivitiesReport.
 * 
 */
public class ActivityQuery extends BaseQuery implements IActivityQuery {

    /**
     * closedOnly and openedOnly are independent flags; setting one never clears the other.
     */
    boolean closedOnly;

    boolean openedOnly;

    private boolean emptyOnly;

    private boolean nonEmptyOnly;

    /**
     * Null means no integration-date constraint.
     */
    IDateRange integrationDate;

    /**
     * Null means no sequence-number constraint.
     */
    Integer integrationSeqNum;

    /**
     * Created on the first added constraint and null until then.
     */
    private ArrayList propEquals;

    /**
     * propagationsOnly and propagationsAlso are separate flags; neither setter touches the other.
     */
    private boolean propagationsOnly;

    private boolean maxToIsnOnly;

    private boolean propagationsAlso;

    private boolean onlyActivitiesContainingFiles;

    // query for activities with empty propagation request id
    private boolean noPropgationRequestID = false;

    /**
     * Both group-restriction arrays are stored as passed. Null means no restriction.
     */
    private IGroupRestriction[] notMemberRestrictions = null;

    private IGroupRestriction[] memberRestrictions = null;

    private boolean createdInWorkspaceOnly;

    public ActivityQuery() {
        super();
    }

    /**
     * Gets whether to get closed activities only.
     * 
     * @return True, if the resource-set is restricted to the activities, that
     *         have been closed.
     */
    public boolean getClosedOnly() {
        return this.closedOnly;
    }

    /**
     * Gets the interval in which the activity has been integrated. Both values
     * of the DateRange could be null.
     * 
     * @return Activities with an integration-date within this interval will be
     *         found.
     */
    public IDateRange getIntegrationDate() {
        return this.integrationDate;
    }

    /**
     * Gets the sequence-number ISN.
     * 
     * @return Only activities with this sequence number will match the query.
     */
    public Integer getIntegrationSeqNum() {
        return this.integrationSeqNum;
    }

    /**
     * Tells whether to get open activities only.
     * 
     * @return True, if the resource-set is restricted to the activities, that
     *         have been opened.
     */
    public boolean getOpenedOnly() {
        return this.openedOnly;
    }

    /**
     * Defines whether to select closed activities only.
     * 
     * @param closedOnly
     *                   the new value.
     */
    public void setClosedOnly( boolean closedOnly ) {
        this.closedOnly = closedOnly;
    }

    /**
     * Sets or unsets the constraint to select activities by the date of its
     * integration.
     * 
     * @param from
     *                   (including) any date or null to remove the lower end of
     *                   the dates range.
     * @param to
     *                   (including) any date or null to remove the upper end of
     *                   the dates range.
     */
    public void setIntegrationDate( Date from, Date to ) {
        // When both ends are null, the constraint is cleared instead of being stored as a fully
        // open range. If only one end is null, that end of the range stays open.
        if (from == null && to == null) {
            this.integrationDate = null;
        } else {
            this.integrationDate = new DateRange(from, to);
        }
    }

    /**
     * Sets or resets a sequence-number constraint to the query to select only
     * activities having the given integration-sequence number.
     * 
     * @param sequenceNum
     *                   The integration sequence-number or null to cancel the
     *                   sequence-number based activity selection.
     */
    public void setIntegrationSeqNum( Integer sequenceNum ) {
        this.integrationSeqNum = sequenceNum;
    }

    /**
     * Defines whether to select open activities only.
     * 
     * @param openedOnly
     *                   the new value.
     */
    public void setOpenedOnly( boolean openedOnly ) {
        this.openedOnly = openedOnly;
    }

    public boolean getSelectEmptyActivitiesOnly() {
        return this.emptyOnly;
    }

    public boolean getSelectNonEmptyActivitiesOnly() {
        return this.nonEmptyOnly;
    }

    /**
     * Each of these setters clears the other flag, so at most one is true. Once either is called,
     * neither can reset both to false.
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
     * Adds a property to be used as a constraint. Only activities owning
     * properties with the given value will be found.
     */
    public void addPropertyEqualsConstraint( IProperty property ) {
        // Null is rejected here, so the array returned by the getter never contains null.
        if (property == null) {
            throw new NullPointerException();
        }

        if (this.propEquals == null) {
            this.propEquals = new ArrayList();
        }

        // Duplicates are kept, in the order they were added.
        this.propEquals.add(property);
    }

    /**
     * Gets the equals-constraints. Only activities with these property/value
     * pairs will match the query.
     */
    public IProperty[] getPropertyEqualsConstraints() {
        // Returns a new array on each call, and null rather than an empty array when no constraint
        // was added.
        if (this.propEquals != null) {
            return (IProperty[]) this.propEquals
                    .toArray(new IProperty[this.propEquals.size()]);
        }

        return null;
    }

    /**
     * When applyToPropagationsOnly is set to true, only activities of type
     * "propagation-request" are found.
     */
    public void applyToPropagationsOnly( boolean applyToPropagationsOnly ) {
        this.propagationsOnly = applyToPropagationsOnly;
    }

    /**
     * Defines a constraint on the activity.
     */
    public void applyToPropagationsWithMaxToIsnOnly( boolean applyToPropagationsWithMaxToIsnOnly ) {
        this.maxToIsnOnly = applyToPropagationsWithMaxToIsnOnly;
    }

    /**
     * Sets the constraint to find also activities of type
     * "propagation-request".
     */
    public void applyToPropagations( boolean applyToPropagations ) {
        this.propagationsAlso = applyToPropagations;
    }

    /**
     * Reads the only propagations only attribut.
     * 
     * @see #applyToPropagationsOnly(boolean)
     */
    public boolean getApplyToPropagationsOnly() {
        return this.propagationsOnly;
    }

    /**
     * Reads the only propagations with MaxToIsn only attribut.
     * 
     * @see #applyToPropagationsWithMaxToIsnOnly(boolean)
     */
    public boolean getApplyToPropagationsWithMaxToIsnOnly() {
        return this.maxToIsnOnly;
    }

    /**
     * Reads the propagations also attribut.
     * 
     * @see #applyToPropagations(boolean)
     */
    public boolean getApplyToPropagations() {
        return this.propagationsAlso;
    }

    /**
     * When applyToActivitiesContainingFiles is set to true, only activities
     * having any versions of files are found.
     */
    public void applyToActivitiesContainingFiles( boolean applyToActivitiesContainingFiles ) {
        this.onlyActivitiesContainingFiles = applyToActivitiesContainingFiles;
    }

    public boolean getApplyToActivitiesContainingFiles() {
        return this.onlyActivitiesContainingFiles;
    }

    /*
     * Query for activities with empty propagation request id.
     */
    public void applyToActivitiesWithoutPropagationRequestId( boolean applyToActivitiesWithoutPropagationRequestId ) {
        this.noPropgationRequestID = applyToActivitiesWithoutPropagationRequestId;
    }

    public boolean getApplyToActivitiesWithoutPropagationRequestId() {
        return this.noPropgationRequestID;
    }

    /*
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery#applyToNotMemberOfGroup(com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction[])
     */
    public void applyToNotMemberOfGroup( IGroupRestriction[] rest ) {
        this.notMemberRestrictions = rest;
    }

    public IGroupRestriction[] getApplyToNotMemberOfGroup() {
        return this.notMemberRestrictions;
    }

    /*
     * @see com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery#applyToMemberOfGroup(com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction[])
     */
    public void applyToMemberOfGroup( IGroupRestriction[] rest ) {
        this.memberRestrictions = rest;
    }

    public IGroupRestriction[] getApplyToMemberOfGroup() {
        return this.memberRestrictions;
    }

    public void applyToCreatedInWorkspaceOnly( boolean createdInWorkspaceOnly ) {
        this.createdInWorkspaceOnly = createdInWorkspaceOnly;
    }

    public boolean getApplyToCreatedInWorkspaceOnly() {
        return createdInWorkspaceOnly;
    }
}
