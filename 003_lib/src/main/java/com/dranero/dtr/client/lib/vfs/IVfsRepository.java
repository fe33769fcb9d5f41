package com.dranero.dtr.client.lib.vfs;

import java.util.Date;

    /** Represents a VFS repository consisting of workspaces. */
public interface IVfsRepository
{
        /** URL of a VFS repository. */
    public String getUrl();

        /** @return all workspaces belonging to the repository. */
    public IVfsWorkspace[] getWorkspaces();

        /** @return workspaces that have some data about open activities
         *  recorded locally. */
    public IVfsWorkspace[] getWorkspacesContainingActivities(
        VfsActivityState state
    );

        /** Fetch current state of all open activities from the repository. */
    public void refreshOpenActivitiesFromRepository()
        throws VfsException;

        /** Returns empty activities. */
    public IVfsActivity[] getEmptyActivities()
        throws VfsException;

        /** @return an open activity with the given "defining" URL or
            <code>null</code> if no such activity exists. */
    public IVfsActivity getActivityByUrl( String activityUrl )
        throws VfsException;

        /** @return an open activity with the given id or <code>null</code> if no
            such activity exists. */
    public IVfsActivity getActivityById( String activityId )
        throws VfsException;

        /** Return a list of open activities with given ids. */
    public IVfsActivity[] getActivitiesById( String[] activityIds )
        throws VfsException;

        /** Get workspaces containing closed activities that match the given
            filter criteria.
            The closed activities themselves are not identified during this
            operation. */
    public IVfsWorkspace[] getWorkspacesContainingClosedActivitiesBy(
        Date submissionDateFrom,
        Date submissionDateTo
    )
        throws VfsException;

        /** Get workspaces containing closed activities that match the given
            filter criteria.
            The closed activities themselves are not identified during this
            operation. */
    public IVfsWorkspace[] getWorkspacesContainingClosedActivitiesBy(
        String submitter,
        Date submissionDateFrom,
        Date submissionDateTo
    )
        throws VfsException;

        /** Selection of closed activity stubs matching the given selection
            conditions. */
    public IVfsActivity[] getClosedActivitiesBy(
        Date submissionDateFrom,
        Date submissionDateTo
    )
        throws VfsException;

        /** Selection of closed activity stubs matching the given selection
            conditions. */
    public IVfsActivity[] getClosedActivitiesBy(
        String submitter,
        Date submissionDateFrom,
        Date submissionDateTo
    )
        throws VfsException;

        /** @return an open activity with the given name or <code>null</code>
            if no such activity exists. */
    public IVfsActivity getActivityByName( String activityName )
        throws VfsException;

        /** Identifies all local workspaces containing files affected by
            integrate collisions in the given repository. */
    public void refreshIntegrateCollisions( IVfsCollisionQuery collisionQuery )
        throws VfsException;

        /** Returns workspaces in the repository, which contain collisions.
         *  This function returns VfsTransientExceptions if attempted without
         *  prior refresh. */
    public IVfsWorkspace[] getWorkspacesContainingCollisions();

        /** Returns the current time at server for the repository. */
    public Date getServerTime()
        throws VfsException;

        /** Get multiple incremental version sets by a list of ids.
            Throws exception if some of the passed IDs does not represent
            vs or if something else fails. */
    public IVfsVersionSet[] getVersionSetsBy( String[] versionSetIds )
        throws VfsException;

        /** @return incremental version set by a given id.
            Throws exception if the passed ID does not represent vs or if
            something else fails. */
    public IVfsVersionSet getVersionSetById( String id )
        throws VfsException;

        /** @return incremental version set by a given URL.
            Throws exception if the passed URL does not represent vs or if
            something else fails. */
    public IVfsVersionSet getVersionSetByUrl( String url )
        throws VfsException;

        /** @return true if the provided functionality is supported by the
         *   repository with the current configuration.
         */
    public boolean isFunctionalitySupported( VfsRepositoryFunctionality functionality )
        throws VfsException;

        /** @return version set group by a given name.
         *  Throws exception if the passed name does not represent vs group or if
         * something else fails.
         */
    public IVfsVersionSetGroup getVersionSetGroupByName( String name )
        throws VfsException;

        /**  returns a set of workspaces
         */
    public IVfsVersionCollection[] getWorkspacesBy(
        IVfsSelectionConditionsForWorkspaces vscFilter
    )
        throws VfsException;

        /**  returns a set of versionsets
         */
    public IVfsVersionSet[] getVersionSetsBy(
        IVfsSelectionConditionsForVersionSets vscFilter,
        IVfsPropertiesSpecification propSpec
    )
        throws VfsException;

}
