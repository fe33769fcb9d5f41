package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.util.IVetoListener;

/**
 * Central VFS entry point: it holds the current context, resolves paths, URLs and object ids to
 * folder items and workspaces, and registers the listeners that receive VFS events.
 */
public interface IVersionedFileSystemManager
{
        /** @return the current {@link com.dranero.dtr.client.lib.vfs.IVfsContext}
         */
    public IVfsContext getCurrentContext();

    public String getClientName();

        /** Sets the new {@link com.dranero.dtr.client.lib.vfs.IVfsContext}.

            @param newContext a new context, must not be null
         */
    public void setCurrentContext( IVfsContext newContext )
        throws VfsException;

        /** Returns root {@link com.dranero.dtr.client.lib.vfs.IVfsGenericFolder}
            for local collections. */
    public IVfsGenericFolder getRootFolder();

        /** @return an array of all repositories, that are visible from the
            workspaces (and workspace revisions) referenced by
            {@link com.dranero.dtr.client.lib.vfs.IVfsFolderItem}s found by the
            manager. */
    public IVfsRepository[] getRepositories();

        /** @return an array of all workspaces (and revisions) referenced by
            {@link com.dranero.dtr.client.lib.vfs.IVfsFolderItem}s found by the
            manager. */
    public IVfsWorkspace[] getWorkspaces();

        /** Convert an URL (or workspace path) pointing to a folder item into
            a local absolute file path.

            @param url Absolute or relative repository URL or workspace
            path. Never <code>null</code>.
            @param workspaces the workspaces for which the conversion is
            requested. If URL is relative, it can be the
            <i>workspaces</i> or <i>activity baselines</i> which contain the
            URL. Workspaces don't change during conversions
            of one procedure.
            @param baseDir Resulting local path should begin with this
            prefix OR it should be possible to create
            a relative path from baseDir to resulting local path. Can be
            <code>null</code>.
            @param whichCopy Predicate selecting which copy of the folder will
            be mapped. Can be <code>null</code>.
            @return local absolute file path.
        */
    public String findLocalPath(
        String url,
        IVfsWorkspace[] workspaces,
        String baseDir,
        String whichCopy
    );

        /** @return folder item represented by given path. In case of error
         *  throw exception VfsException.
         * @param path folder item path.
         */
    public IVfsFolderItem getFolderItem( String path )
        throws VfsException;

    public IVfsFolderItem getFolderItemByBrowsePath( String browsePath )
        throws VfsException;

    /**
     * The object id is resolved relative to the given workspace, which is passed alongside it.
     */
    public IVfsFolderItem getFolderItemByObjectId(
            IVfsWorkspace workspace, String objectId )
        throws VfsException;

        /** Searches for open activity with name equal to the given one.

            @return One activity matching the given name (or one of them if
            there are more such activities).
         */
    public IVfsActivity getActivityByName( String name )
        throws VfsException;

        /** @return workspaces containing versioned files referenced by given
            local path. */
    public IVfsWorkspace[] getWorkspacesForLocalPath( String path );

        /** @return folder item for the given path within the given
         *  workspace.
         */
    public IVfsFolderItem getFolderItem(
        IVfsWorkspace workspace,
        String path
    )
        throws VfsException;

        /** @return workspace representing given repository URL. */
    public IVfsWorkspace getWorkspaceByUrl( String url );

    /**
     * Every add method has a matching remove method that takes the same listener object. The
     * activity, version and collision listener pairs below follow the same pattern.
     */
    public void addFolderItemListener( IVfsFolderItemListener folderItemListener );

    public void removeFolderItemListener( IVfsFolderItemListener folderItemListener );

    public void addActivityListener( IVfsActivityListener listener );

    public void removeActivityListener( IVfsActivityListener listener );

    public void addVersionListener( IVfsVersionListener listener );

    public void removeVersionListener( IVfsVersionListener listener );

    public void addCollisionListener( IVfsCollisionListener listener );

    public void removeCollisionListener( IVfsCollisionListener listener );

    /**
     * Veto listeners are registered per VfsAction. To remove one, pass the same action and
     * listener that were given to addVetoListener.
     */
    public void addVetoListener( VfsAction action, IVetoListener lsnr );
    public void removeVetoListener( VfsAction action, IVetoListener lsnr );

        /** @return true if some activity-recorded file/folder under the given
         *  folder is checked-out, otherwise return false.
         */
    public boolean isSomethingCheckedOutUnderFolder( IVfsFolder folder )
        throws VfsException;

    public boolean isReleased();

        /** Use this method to register mapping between namespace prefix and
         *  namespace URI.
         *  @param namespaceUri namespace URI.
         *  @param prefix prefix for namespace URI.
         */
    public void registerNamespace( String prefix, String namespaceUri )
        throws VfsException;

        /** Find prefix - namespace URI mapping.
         *  @param namespaceUri namespace URI.
         */
    public String getPrefixForNamespaceUri( String namespaceUri );

    /**
     * Takes an activity-recorded item, so only items known to an activity can be passed. Failures
     * are reported as VfsException.
     */
    public void immediateHierarchicalDelete( IVfsActivityRecordedFolderItem folder )
        throws VfsException;

        /** Call this method to start delayed listening. This is not the
            standard behaviour ! */
    void startDelayedListening();

        /** Call this method to stop delayed listening. This is not the
            standard behaviour ! */
    void stopDelayedListening( Object who );

    /**
     * Announces that the caller will later call stopDelayedListening. The who object links the two
     * calls, so both must pass the same object.
     */
    void willCallStopDelayedListening( Object who );

    public IVfsEventManager getEventManager();

    /**
     * Declares no VfsException, unlike getFolderItem(String), so it can be used as a check before
     * that call.
     */
    public boolean isFolderItemAvailableFor( String path );

    public IVfsVersionGraph getVersionGraph( IVfsVersionHistory vfsVersionHistory );

    IVfsCollisionQuery getCollisionQuery();

}
