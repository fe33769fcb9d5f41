package com.dranero.dtr.client.lib.vfs;

    /** Class which represents selection condition for versions.
     */
public interface IVfsSelectionConditions
{

        /** Add one version set creator to the collection.
         *  The selection condition {@link IVfsSelectionConditions} supports
         *  more than one creator. From the returned version collection only
         *  those which was created by one of creators added to the selection
         *  condition are returned.
         *  @param creator author of version.
         */
    public void addCreatorOfVersionSet( String creator )
        throws VfsException;

        /** Remove one version set creator from the collection.
         *  The selection condition {@link IVfsSelectionConditions} supports
         *  more than one creator. From the returned version collection only those
         *  which was created by one of creators added to the selection condition
         *  are returned.
         *  @param creator author of version.
         */
    public void removeCreatorOfVersionSet( String creator )
        throws VfsException;

        /** Get version set creator(s) which were specified.
         *  The selection condition {@link IVfsSelectionConditions} supports
         *  more than one creator. From the returned version collection only
         *  those which was created by one of creators added to the selection
         *  condition are returned.
         *  @return array of creators of version sets.
         *  @see IVfsSelectionConditions
         */
    public String[] getCreatorsOfVersionSet()
        throws VfsException;

        /** Set range of creation date of version sets.
         *  @param dateRange date range condition.
         */
    public void setCreationDateRangeForVersionSet( IVfsDateRange dateRange )
        throws VfsException;

        /** @return Get range of creation date of version sets. */
    public IVfsDateRange getCreationDateRangeForVersionSet()
        throws VfsException;

        /** Add one workspace to the collection. This condition is
         *  used just for local workspaces.
         *  The selection condition {@link IVfsSelectionConditions} supports
         *  more than one workspace. From the returned version collection only
         *  those which matches one of workspace added to the selection
         *  condition are returned.
         *  @param workspace workspace to be added.
         */
    public void addWorkspace( IVfsWorkspace workspace )
        throws VfsException;

        /** Remove one workspace from the collection. This condition is
         *  used just for local workspaces.
         *  The selection condition {@link IVfsSelectionConditions} supports
         *  more than one workspace. From the returned version collection only
         *  those which matches one of workspaces added to the selection
         *  condition are returned.
         *  @param workspace workspace to be removed.
         */
    public void removeWorkspace( IVfsWorkspace workspace )
        throws VfsException;

        /** Get workspace(s) which were specified. This condition is
         *  used just for local workspaces.
         *  From the returned version collection only those which matches one
         *  of workspaces added to the selection condition are returned.
         *  @see IVfsSelectionConditions
         */
    public String[] getWorkspacePaths()
        throws VfsException;

        /** Specifies version set group selection conditions. The conditions
         *  describe those version set group to which are returned version sets
         *  NOT member, propagation list part of.
         *  @param select an array of version set group selection conditions
         *  to be set. The returned version sets must be non-member of each
         *  returned selection conditions (selection conditions are or-ed.
         *  The null parameter won't affect the new conditions.
         *  @see #getApplyToNoMembersOfGroups
         */
    public void setApplyToNoMembersOfGroups(
        IVfsVersionSetGroupSelectionCondition[] select
    )
        throws VfsException;

        /** Get version set group conditions. The conditions describe those
         *  version set group to which are returned version sets
         *  NOT member, propagation list part of.
         *  @return an array of version set group selection conditions
         *  to be get, which were specified. The returned version sets doesn't
         *  have to be member of any of them.
         *  @see #setApplyToNoMembersOfGroups
         */
    public IVfsVersionSetGroupSelectionCondition[] getApplyToNoMembersOfGroups()
        throws VfsException;

        /** Specifies version set group selection conditions. The conditions
         *  describe those version set group to which are returned version sets
         *  member, propagation list part of.
         *  @param select an array of version set group selection conditions
         *  to be set.
         *  The null parameter won't affect the new conditions.
         *  @see #getApplyToMembersOfGroups
         */
    public void setApplyToMembersOfGroups(
        IVfsVersionSetGroupSelectionCondition[] select
    )
        throws VfsException;

        /** Get version set group conditions. The conditions describe those
         *  version set group to which are returned version sets
         *  member, propagation list part of.
         *  @return an array of version set group selection conditions
         *  to be get, which were specified.
         *  @see #setApplyToMembersOfGroups
         */
    public IVfsVersionSetGroupSelectionCondition[] getApplyToMembersOfGroups()
        throws VfsException;

}
