/*
 * Workspace-search selection conditions that write into a workspace query. They add group
 * membership filters to the creator, date and workspace handling of the base class. The group
 * setters and getters forward to IWorkspaceQuery after VfsVersionSetGroupSelectionCondition
 * converts conditions to and from group restrictions. The static FACTORY builds each instance on a
 * newly created workspace query.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.xcm.IWorkspaceQuery;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.XcmReportFactory;
import com.dranero.dtr.client.lib.vfs.IVfsSelectionConditionsForWorkspaces;
import com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupSelectionCondition;
import com.dranero.dtr.client.lib.vfs.VfsException;

/**
 * <p><b>Implementation</b> of a selection condition for workspaces, backed by an IWorkspaceQuery.</p>
 *
 *
 */
public class VfsVersionSetSelectionConditionForWsp extends VfsVersionSetSelectionConditionBase
    implements IVfsSelectionConditionsForWorkspaces
{

    /**
     * This object is responsible for creating instances of this class.
     * Use it like this: condition= FACTORY.getVersionSetSelectionConditions();
     */
    public static final IVfsSelectionConditionsForWorkspaces.IVfsSelectionConditionsForWorkspacesFactory FACTORY=
            new VfsVersionSetSelectionConditionForWspFactory();

    /**
     * Inner class, which instantiates this class on a new workspace query.
     */
    private static class VfsVersionSetSelectionConditionForWspFactory
        implements IVfsSelectionConditionsForWorkspaces.IVfsSelectionConditionsForWorkspacesFactory
    {
        public IVfsSelectionConditionsForWorkspaces getVersionSetSelectionConditions() {
            // A new query per call keeps the instances handed out by FACTORY independent of each
            // other.
            IWorkspaceQuery wq= XcmReportFactory.getInstance().createWorkspaceQuery();
            return new VfsVersionSetSelectionConditionForWsp( wq );
        }
    }

    /**
     * Same query the base class stores, typed as a workspace query for the group calls.
     */
    private IWorkspaceQuery wspQ;


    public VfsVersionSetSelectionConditionForWsp( IWorkspaceQuery wspQ ) {
        // Handing wspQ to super lets base methods such as addWorkspace fill this same query.
        super(wspQ);
        this.wspQ=wspQ;
    }

    public void setApplyToNoMembersOfGroups(IVfsVersionSetGroupSelectionCondition[] conditions)
            throws VfsException
    {
        wspQ.applyToNoMembersOfGroup( VfsVersionSetGroupSelectionCondition.getAsGroupRestrictions(conditions) );
    }

    public IVfsVersionSetGroupSelectionCondition[] getApplyToNoMembersOfGroups()
            throws VfsException
    {
        return VfsVersionSetGroupSelectionCondition
                .getFromGroupRestrictions(wspQ.getApplyToNoMembersOfGroup());
    }

    public void setApplyToMembersOfGroups(IVfsVersionSetGroupSelectionCondition [] conditions) throws VfsException {
        // Member conditions map to the query's containing-members restriction, the counterpart of
        // applyToNoMembersOfGroup used above.
        wspQ.applyToContainingMembersOfGroup(
                VfsVersionSetGroupSelectionCondition.getAsGroupRestrictions(conditions) );
    }

    public IVfsVersionSetGroupSelectionCondition[] getApplyToMembersOfGroups() throws VfsException {
        return VfsVersionSetGroupSelectionCondition
                .getFromGroupRestrictions(wspQ.getApplyToContainingMembersOfGroup());
    }

}
