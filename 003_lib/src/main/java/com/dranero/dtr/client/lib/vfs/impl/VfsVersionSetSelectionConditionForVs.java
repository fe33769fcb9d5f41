/*
 * Version-set selection conditions that write straight into an activity query. They add group
 * membership, propagation, file-content and closed-only settings to the creator, date and
 * workspace handling of the base class. Each setter and getter forwards one-to-one to an
 * IActivityQuery call. Group conditions pass through VfsVersionSetGroupSelectionCondition helpers,
 * which convert them to and from the query's group restrictions. The static FACTORY builds each
 * instance on a newly created activity query.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.XcmReportFactory;
import com.dranero.dtr.client.lib.vfs.IVfsSelectionConditionsForVersionSets;
import com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupSelectionCondition;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * <p>Selection conditions for version sets, backed by an IActivityQuery.</p>
 *
 */
public class VfsVersionSetSelectionConditionForVs extends VfsVersionSetSelectionConditionBase
    implements IVfsSelectionConditionsForVersionSets
{

    /**
     * Same object the base class holds as its query, kept with the activity type so activity-only
     * calls need no cast.
     */
    IActivityQuery actQ;

    /**
     * This object is responsible for creating instances of this class.
     * Use it like this: condition= FACTORY.getVersionSetSelectionConditions();
     */
    public static final IVfsSelectionConditionsForVersionSets.IVfsSelectionConditionsForVersionSetsFactory FACTORY=
            new VfsVersionSetSelectionConditionForVsFactory();

    /**
     * Inner class, which instantiates this class on a new activity query.
     */
    private static class VfsVersionSetSelectionConditionForVsFactory
        implements IVfsSelectionConditionsForVersionSets.IVfsSelectionConditionsForVersionSetsFactory
    {
        public IVfsSelectionConditionsForVersionSets getVersionSetSelectionConditions() {
            // Every call creates its own query, so conditions obtained from FACTORY never share
            // state with each other.
            IActivityQuery wq= XcmReportFactory.getInstance().createActivityQuery();
            return new VfsVersionSetSelectionConditionForVs( wq );
        }
    }


    public VfsVersionSetSelectionConditionForVs(IActivityQuery actQ) {
        // Passing actQ to super makes base methods such as addCreatorOfVersionSet act on this very
        // query.
        super(actQ);
        this.actQ=actQ;
    }

    public void setApplyToNoMembersOfGroups(IVfsVersionSetGroupSelectionCondition[] conditions)
            throws VfsException
    {
        // The conditions are converted to group restrictions before they reach the query; the
        // matching getter converts the query's restrictions back the same way.
        actQ.applyToNotMemberOfGroup(
                VfsVersionSetGroupSelectionCondition.getAsGroupRestrictions(conditions) );
    }

    public IVfsVersionSetGroupSelectionCondition[] getApplyToNoMembersOfGroups() throws VfsException {
        return VfsVersionSetGroupSelectionCondition
                .getFromGroupRestrictions(actQ.getApplyToNotMemberOfGroup());
    }

    public void setApplyToMembersOfGroups(IVfsVersionSetGroupSelectionCondition[] conditions)
            throws VfsException
    {
        actQ.applyToMemberOfGroup(
                VfsVersionSetGroupSelectionCondition.getAsGroupRestrictions(conditions) );
    }

    public IVfsVersionSetGroupSelectionCondition[] getApplyToMembersOfGroups() throws VfsException {
        return VfsVersionSetGroupSelectionCondition
                .getFromGroupRestrictions(actQ.getApplyToMemberOfGroup());
    }

    public void setReturnPropagationLists(boolean returnPropagationLists) throws VfsException {
        actQ.applyToPropagations(returnPropagationLists);
    }

    public boolean getReturnPropagationLists() throws VfsException {
        return actQ.getApplyToPropagations();
    }

    public void setContainingFiles(boolean containingFiles) throws VfsException {
        // Toggles the query's filter for activities that contain files; getContainingFiles reads
        // the same flag back.
        actQ.applyToActivitiesContainingFiles(containingFiles);
    }

    public boolean getContainingFiles() throws VfsException {
        return actQ.getApplyToActivitiesContainingFiles();
    }

    public void setClosedVersionSetsOnly(boolean closedOnly) {
        actQ.setClosedOnly(closedOnly);
    }

    public boolean getClosedVersionSetsOnly() {
        return actQ.getClosedOnly();
    }

}
