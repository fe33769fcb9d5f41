package com.dranero.dtr.client.lib.vfs;

/**
 * Entry point to one context's versioned file system. Per the method contracts below,
 * setCurrentContext must run before any other method, and may be called again only with no open
 * activities. startDelayedListening, willCallStopDelayedListening and stopDelayedListening must
 * all come from the same thread. After a failed immediateHierarchicalDelete, any subset of the
 * items may already be gone, so holders of these objects should refresh them.
 */
public interface IVersionedFileSystemManager {

  /**
   * returns the context explicitly set before, or the context established initially
   * @return current context
   */
  IVfsContext getCurrentContext();

  /**
   * returns the client name set during setCurrentContext
   * @return the client name of this vfs
   */
  String getClientName();

  /**
   * enables the context to be worked in
   * has to be called before other methods
   * may be call again to change the context, ensuring there are no open activities
   * @param vfsContext context to be worked in
   */
  void setCurrentContext( IVfsContext vfsContext ) throws VfsException;

  /**
   * returns the folder that represents the empty remote path '/' (the user library root)
   * @return the root folder
   */
  IVfsGenericFolder getRootFolder();

  /**
   * returns all repositories in this context
   * @return all repositories in this context
   */
  IVfsRepository[] getRepositories();

  /**
   * returns all workspaces in this context
   * @return all workspaces in this context
   */
  IVfsWorkspace[] getWorkspaces();

  /**
   * Gets the path remote path representing the item with given local path.
   * @param localRoot     a local root in which the local path is searched for
   * @param remoteRoot    a remote root that will be searched for clashes and prepended
   * @param localPath     the local path to search for
   * @param workspaces    all workspaces that will be searched
   * @return the path remote path, or <code>null</code>
   */
  String findLocalPath( String localRoot, IVfsWorkspace[] workspaces, String remoteRoot, String localPath );

  /**
   * returns the folder item with the given remote path
   * @param remotePath remote path of searched folder item
   * @return the folder item with the given remote path or null if no such exists
   * @throws VfsException if remote path is malformed. Use {@link #getFolderItem(IVfsWorkspace, String)} to suppress Exceptions
   */
  IVfsFolderItem getFolderItem( String remotePath ) throws VfsException;

  /**
   * based on this WebDAV browse path and the current context the actual IVfsFolderItem has to be constructed
   * this means it is extrated from the workspace and set in the repository according to the browsepath of this context in context
   * @param browsePath WebDAV browse path of IVfsFolderItem
   * @return IVfsFolderItem for context and browse path in context of context
   * @throws VfsException if remote path is malformed. Use {@link #getFolderItem(IVfsWorkspace, String)} to suppress Exceptions
   */
  IVfsFolderItem getFolderItemByBrowsePath( String browsePath ) throws VfsException;

  /**
   * returns the folder item with the given object id in the given workspace
   * @param workspace workspace of searched folder item
   * @param objectId object id of searched folder item
   * @return the folder item with the given object Id in the given workspace or null if no such exists
   * @throws VfsException if object id is malformed. Use {@link #getFolderItem(IVfsWorkspace, String)} to suppress Exceptions
   */
  IVfsFolderItem getFolderItemByObjectId( IVfsWorkspace workspace, String objectId ) throws VfsException;

  /**
   * returns the activity for the activity name supplied
   * @param activityName name of the searched activity
   * @return the activity for activityName or null if no such exists
   * @throws VfsException if object Id is malformed or no activity could not be built out of it.
   */
  IVfsActivity getActivityByName( String activityName ) throws VfsException;

  /**
   * returns the workspaces that contain the given local path
   * @param localPath local path to search for
   * @return the workspaces for the given local path
   */
  IVfsWorkspace[] getWorkspacesForLocalPath( String localPath );

  /**
   * finds the given local path. Must not start with a slash.
   * A slash as end-delimiter finds the deepest folder.
   * Otherwise, if some parent of the path is under version control,
   * the name of the item is compared with the given item to find the best match.
   * @param workspace workspace that you search in for an item with remote path which represents an item which is
   * like the given local path 
   * @param localPath local path like in the context (i.e. no parts of the context path)
   * @return the item for the given local path, or <code>null</code>
   * @throws VfsException 
   */
  IVfsFolderItem getFolderItem( IVfsWorkspace workspace, String localPath ) throws VfsException;

  /**
   * gets the workspace with the given URL
   * @param workspaceUrl url of the searched workspace
   * @return workspace with <code>workspaceUrl</code> or <code>null</code> if no such workspace could be found or an error occurred
   */
  IVfsWorkspace getWorkspaceByUrl( String workspaceUrl );

  /**
   * returns the workspaces of this context, to be looked up by URL
   * @return the workspace context of this VFS manager
   */
  IVfsWorkspaceContext getWorkspaceContext();

  /**
   * translates a user name as a user types it (the logon name) into the name under which the
   * repository records that user, e.g. as author of activities
   * @param userName the user name as typed
   * @return the internal user name
   * @throws VfsException if the repository cannot be asked
   */
  String translateToInternalUserName( String userName ) throws VfsException;
  
  /**
   * registers a IVfsFolderItem listener so that the listener will be called whenever a folder item has been changed
   * external changes will be tracked as well
   * @param folderItemListener a folder item listener that is called whenever a folder item has chnaged
   */
  void addFolderItemListener( IVfsFolderItemListener folderItemListener );
  
  /**
   * removes a IVfsFolderItem listener
   * @param folderItemListener a folder item listener
   */
  void removeFolderItemListener( IVfsFolderItemListener folderItemListener );
  
  /**
   * registers a IVfsActivity listener so that the listener will be called whenever a activity has been created or deleted
   * external changes will be tracked as well
   * @param activityListener a activity listener that is called whenever an activity has chnaged
   */
  void addActivityListener( IVfsActivityListener activityListener );
  
  /**
   * removes an IVfsActivity listener
   * @param activityListener an activity listener
   */
  void removeActivityListener( IVfsActivityListener activityListener );

  /**
   * registers a IVfsVersion listener so that the listener will be called whenever a version list has been changed
   * external changes will be tracked as well
   * @param versionListener a version listener that is called whenever a version list has chnaged
   */
  void addVersionListener( IVfsVersionListener versionListener );
  
  /**
   * removes a IVfsVersion listener
   * @param versionListener an version listener
   */
  void removeVersionListener( IVfsVersionListener versionListener );

  /**
   * registers a Collision listener so that the listener will be called whenever a collision has changed
   * External changes will be tracked as well. Collision hash ids will be used to determine if a new collision
   * has arrived or just the state of an existing collision has changed.
   * @param collisionListener a collision listener that is informed about collision changes
   */
  void addCollisionListener( IVfsCollisionListener collisionListener );
  
  /**
   * removed a Collision listener
   * @param collisionListener a collision listener that is no longer informed about collision changes
   */
  void removeCollisionListener( IVfsCollisionListener collisionListener );

  /**
   * @param folder the folder to use
   * @return true if (recursively) below the given folder there is some IVfsFolderItem with some Activity open
   */
  boolean isSomethingCheckedOutUnderFolder( IVfsFolder folder ) throws VfsException;
  
  /**
   * @return <code>true</code> if this manager has been released.
   */
  boolean isReleased();

  /**
   * registers a namspace for a prefix used by the versioning service
   * @param prefix some prefix for the namepsce
   * @param namespaceUri the namespace for the prefix
   */
  void registerNamespace( String prefix, String namespaceUri ) throws VfsException;

  /**
   * gets the prefix for the given namespaceUri
   * @param namespaceUri namespaceUri for finding the prefix
   */
  String getPrefixForNamespaceUri( String namespaceUri );
  
  /**
   * immediate hierarchical deletion of given <code>folderItem</code>, which is usually
   * a hierarchy of activity recorded folder items, which will be directly propagated to
   * remote. If this is not desired, use the IVfsActivityItemRecorded.delete() method instead.
   * If this operation fails due to any Exception, the client should expect either that nothing
   * was deleted or an arbitrary amount of all elements by an undefined order. In both cases, all
   * clients should be informed to immediately update the objects known by them.
   * 
   * @param folderItem
   * @throws VfsException
   */
  void immediateHierarchicalDelete( IVfsActivityRecordedFolderItem folderItem ) throws VfsException;

  /**
   * Can be used to start a thread for delayed notifications of listeners, e.g. if
   * some (painting) methods call listeners. This has to be explicitly stopped by
   * a call to {@link #stopDelayedListening(Object)}, which can be avoided if you use
   * {@link #willCallStopDelayedListening(Object)}. Both methods may be called by the same thread only. The thread
   * may use synchronous listening during the time the delayed listening stopped by any call
   * of the same thread.
   * 
   * @see                    #willCallStopDelayedListening(Object)
   * @see                    #stopDelayedListening(Object)
   */  
  void startDelayedListening();

  /**
   * Causes queued, non informed listeners to become informed synchronously by
   * the same thread. Additionally, causes all other threads to start delayed
   * listening until {@link #willCallStopDelayedListening(Object)} returns, which has
   * to be called before the last running {@link #willCallStopDelayedListening(Object)}
   * will return. May be called by the same thread only.
   * 
   * @see                            #startDelayedListening()
   * @see                            #willCallStopDelayedListening(Object)
   */  
  void stopDelayedListening( Object identifier );
  
  /**
   * Should be called before the same thread is going to call
   * {@link #stopDelayedListening(Object)}.
   * 
   * @see                            #startDelayedListening()
   * @see                            #stopDelayedListening(Object)
   */  
  void willCallStopDelayedListening( Object identifier );
  
  IVfsEventManager getEventManager();
  
  /**
   * Takes a remote path like getFolderItem(String), but declares no VfsException and answers with
   * a boolean.
   */
  boolean isFolderItemAvailableFor( String remotePath );

  IVfsVersionGraph getVersionGraph( IVfsVersionHistory currentHistory );

  IVfsCollisionQuery getCollisionQuery();

}
