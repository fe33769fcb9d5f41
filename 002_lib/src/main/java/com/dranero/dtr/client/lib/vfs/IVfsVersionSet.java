package com.dranero.dtr.client.lib.vfs;

import java.util.Date;

/**
 * holds information on recently closed activity.
 * 
 * If closing of some activity has been canceled due to an error, one could retrieve error information by requesting the
 * corresponding list of closed activities.
 * 
 * 
 * 
 * 
 */
public interface IVfsVersionSet extends IVfsImmutablePropertySupport
{

  /**
   * returns the corresponding activity that was closed last, or <code>null</code>, if it does not exist already.
   * 
   * @return activity of the version set
   */
  IVfsActivity getAsClosedActivity();

  /**
   * returns the propagation list representation of this version set.
   * 
   * @return propagation list representation of the version set
   */
  IVfsPropagationList getAsPropagationList();

  /**
   * returns the display name.
   * 
   * @return display name
   * @throws VfsException error on server
   */
  String getDisplayName() throws VfsException;

  /**
   * returns the name.
   * 
   * @return activity name
   */
  String getName();

  /**
   * returns an array of version elements belonging to this version set.
   * 
   * @return array versions
   * @throws VfsException error on server
   */
  IVfsVersion[] getElementsFromVersionSet() throws VfsException;

  /**
   * returns the name of the creator of this version set.
   * 
   * @return version set creator
   * @throws VfsException error on server
   */
  String getAuthor() throws VfsException;

  /**
   * returns the creation date of this version set.
   * 
   * @return creation date
   * @throws VfsException error on server
   */
  Date getCreationDate() throws VfsException;

  /**
   * returns last modification date of this version set.
   * 
   * @return lastModified
   * @throws VfsException error on server
   */
  Date getLastModified() throws VfsException;

  /**
   * returns the workspace of the immutable version set.
   * 
   * @return workspace
   */
  IVfsWorkspace getWorkspace();

  /**
   * returns the URL of the workspace of the immutable version set.
   * 
   * @return workspace URL or empty string, if workspace has been deleted and has no deletion alias
   * @throws VfsException
   */
  String getWorkspaceUrl() throws VfsException;

  /**
   * Get the URL for the version set.
   * 
   * @return URL of version set
   */
  String getUrl();

  /**
   * returns the description of the workspace of the immutable version set.
   * 
   * @return workspace description
   * @throws VfsException error on server
   */
  String getWorkspaceDescription() throws VfsException;

  /**
   * When workspace has been deleted, there is no possibility to find out the version set which modified the workspace shortly
   * before its deletion. In this case the URL of the workspace is sub-version set will be returned in the MsgParams of
   * VfsExceptionFactory.createResourceDeletedException().
   * 
   * @return true if the version set had been deleted and the URL of the workspace is stored in VfsException's MsgParams
   */
  boolean hasSpecialWorkspaceUrl();

  /**
   * returns the ID of the propagation request which created the immutable version set.
   * 
   * @return propagation request version set
   * @throws VfsException error on server
   */
  String getPropagationRequestID() throws VfsException;

  /**
   * returns the description of the immutable version set.
   * 
   * @return version set description
   * @throws VfsException error on server
   */
  String getDescription() throws VfsException;

  /**
   * returns the management object for the versioned file system corresponding to the repository of this version.
   * 
   * @return VFS manager
   */
  IVersionedFileSystemManager getVersionedFileSystemManager();

  /**
   * returns true, if version set is foreign.
   * 
   * @return true, if foreign
   * @throws VfsException error on server
   */
  boolean isForeign() throws VfsException;

  /**
   * updates integration state when earlier integrations might be canceled by admin after initial integration.
   * 
   * @throws VfsException
   */
  void refreshIntegrations() throws VfsException;

  /**
   * provides integration sequence number if this version set has been integrated earlier in workspace integ.
   * 
   * @param integ target workspace
   * @return integration sequence number
   * @throws VfsException error on server
   */
  int getIntegrationSequenceNumber( IVfsWorkspace integ ) throws VfsException;

  /**
   * returns the date of the integration to the workspace integ.
   * 
   * @param integ target workspace
   * @return integration date
   * @throws VfsException error on server
   */
  Date getIntegrationDate( IVfsWorkspace integ ) throws VfsException;

  /**
   * provides a list of all previous integration workspaces.
   * 
   * @return a list of previous integration workspaces
   * @throws VfsException error on server
   */
  IVfsWorkspace[] getIntegrationWorkspaces() throws VfsException;

  /**
   * provides a list of the URLs of all previous integration workspaces.
   * 
   * @return a list of previous integration workspace URLs
   * @throws VfsException error on server
   */
  String[] getIntegrationWorkspacesUrls() throws VfsException;

  /**
   * Returns the object ID of the version set
   * 
   * @return versionSetObjectId
   * @throws VfsException error on server
   */
  public String getObjectID() throws VfsException;

  /**
   * Returns the actions which match the state of the version set They must contain: REFRESH
   * 
   * @return VfsActionOnActivity-array
   * @throws VfsException error on server
   */
  VfsActionOnActivity[] getActionsForCurrentState() throws VfsException;

  /**
   * Is Activity already closed?
   * 
   * @return boolean
   */
  public boolean isReleased();

  /**
   * Whether this version set is incompletely closed
   * 
   * @see VfsActionOnActivity
   * @see VfsActivityState
   * @return true iff this is a consolidation info
   * @throws VfsException error on server
   */
  boolean isOpen() throws VfsException;

  /**
   * returns the state
   * 
   * @return Returns the state of this Activity.
   * @throws VfsException error on server
   */
  VfsActivityState getState() throws VfsException;

  /**
   * Integrates the content of this version set into the target patch-workspace using specified integration mode.
   * <p>
   * The integration is performed on a workspace by sending a propagation request that will integrate
   * versions from a given version set. However when version set discarding the previous integrations is done in a undo list
   * maintained in the patch workspace. The integration can only be discarded if its undo (remove_wswto_proprequest) is that
   * last undo assigned for this workspace.
   * 
   * @param target workspace
   * @param mode the mode of integration
   * @return return an array of integrate collisions or an empty array if no collisions occured
   * @throws VfsException error on server
   */
  IVfsIntegrateCollision[] integrate( IVfsWorkspace target, VfsIntegrationMode mode ) throws VfsException;

}
